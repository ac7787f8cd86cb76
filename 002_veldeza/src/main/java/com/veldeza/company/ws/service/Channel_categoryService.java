/*
 * Spring service over the master database's channel category trees, read and edited per root
 * category row. Marketplace, channel and tree queries feed a picker, and loadChannelCategories
 * fetches a root's descendants by path_id prefix. Edits copy fee and rule fields onto loaded rows
 * and, for non-SYS trees, push renames into every descendant's path_name. Each root may own two
 * channel_category_root rows, "backup" and "downloaded", holding JSON snapshots through the shared
 * static reader and writer. Persisting a download first refreshes the backup, then replaces the
 * subtree rows with the snapshot rows.
 */
package com.veldeza.company.ws.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.veldeza.common.core.DownloadChannelCategoryBuilder;
import com.veldeza.common.dao.MasterRWBaseDao;
import com.veldeza.common.model.db.master.Channel;
import com.veldeza.common.model.db.master.Channel_category;
import com.veldeza.common.model.db.master.Channel_category_root;
import com.veldeza.common.model.db.master.Marketplace;
import com.veldeza.common.model.db.master.MasterTable;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.ws.core.WebCommonCore;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.DataClassRowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
public class Channel_categoryService {
	private static final Logger logger = LoggerFactory.getLogger(Channel_categoryService.class.getName());

	@Autowired
	@Qualifier("sr_master_baseDao")
	private MasterRWBaseDao masterBaseDAO;
	/**
	 * Reader and writer share one mapper configuration and are immutable, so all threads of this
	 * singleton service can use them.
	 */
	private static final ObjectWriter jsonObjectWriter;
	private static final ObjectReader jsonObjectReader;

	static {
		// JavaTimeModule lets the ZonedDateTime in snapshots be serialized, and disabling
		// timestamp dates writes it as ISO-8601 text rather than a number.
		ObjectMapper om = new ObjectMapper()
			.registerModule(new JavaTimeModule())
			.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
		;
		jsonObjectReader = om.reader();
		jsonObjectWriter = om.writer();
	}


	/**
	 * Returns marketplaces of type multi_seller or single_seller that have at least one active
	 * channel, leaving out the one whose code is 'Custom'.
	 */
	public List<Marketplace> getAvailableMarketplaces() {
		var marketplaces = masterBaseDAO.getQueryItems(
			"""
				 select *
				    from marketplace
				    where exists (select 1 from channel where channel.marketplace = marketplace.id and channel.status = 'active')
				      and marketplace_type in (:marketplace_type)
				      and code not in ('Custom')
				""",
			Marketplace.class,
			new MapSqlParameterSource("marketplace_type", List.of("multi_seller", "single_seller"))
		);
		return marketplaces;
	}
	/**
	 * Channel row plus three counts; the column aliases in getAvailableChannels' query match these
	 * property names.
	 */
	public static class ChannelView extends Channel {
		private long sys_tree_count;
		private long user_tree_count;
		private long other_tree_count;

		public ChannelView() {
		}

		public long getSys_tree_count() {
			return sys_tree_count;
		}

		public void setSys_tree_count(long sys_tree_count) {
			this.sys_tree_count = sys_tree_count;
		}

		public long getUser_tree_count() {
			return user_tree_count;
		}

		public void setUser_tree_count(long user_tree_count) {
			this.user_tree_count = user_tree_count;
		}

		public long getOther_tree_count() {
			return other_tree_count;
		}

		public void setOther_tree_count(long other_tree_count) {
			this.other_tree_count = other_tree_count;
		}
	}
	/**
	 * For each active channel of the marketplace, counts its level-0 rows by path_id prefix:
	 * 'SYS', 'USR', and everything else. For example, roots with path_id SYS.., SYS.. and USR..
	 * give counts 2, 1 and 0. Results are ordered by channel id.
	 */
	public List<ChannelView> getAvailableChannels(Long marketplace_id) {
		var marketplaces = masterBaseDAO.getQueryItems(
			"""
				 select channel.*
				   
				     , (select count(1)
				          from channel_category cc
				          where cc.channel = channel.id
				           and category_level = 0
				           and path_id like 'SYS%') sys_tree_count
				   
				     , (select count(1)
				          from channel_category cc
				          where cc.channel = channel.id
				           and category_level = 0
				           and path_id like 'USR%') user_tree_count
				   
				     , (select count(1)
				          from channel_category cc
				          where cc.channel = channel.id
				           and category_level = 0
				           and path_id not like 'USR%'
				           and path_id not like 'SYS%') other_tree_count
				   
				   
				     from channel
				  where channel.status = 'active'
				    and marketplace = :marketplace_id
				  order by id
				""",
			ChannelView.class,
			new MapSqlParameterSource("marketplace_id", marketplace_id)
		);
		return marketplaces;
	}

	/**
	 * One level-0 row of a channel; the three flags come from columns computed as 1 or 0 in
	 * getAvailableTrees.
	 */
	public record ChannelCategoryTree(Long id, String code, String name, boolean isSys, boolean hasBackup, boolean hasWorkingSet) implements MasterTable{}
	/**
	 * Lists the channel's level-0 rows. hasBackup and hasWorkingSet are 1 when a
	 * channel_category_root row of type 'backup' or 'downloaded' exists for the same channel and
	 * category_id. persistCategoriesDownloadedByCategoryRootId deletes the 'downloaded' row, which
	 * clears hasWorkingSet again.
	 */
	public List<ChannelCategoryTree> getAvailableTrees(Long channel_id) {
		var res = masterBaseDAO.getNamedJdbcTemplate()
			.query(
				"""
					 select
					  id,
					  channel_category.category_id as code,
					  channel_category.name as name,
					  if (channel_category.path_id like 'SYS%', 1, 0) isSys,
					  if (
					    exists (
					      select 1 
					      from channel_category_root ccr 
					      where ccr.channel = :channel_id
					        and ccr.category_id = channel_category.category_id
					        and type = 'backup'
					    ),
					    1,
					    0) as hasBackup,
					  if (
					    exists (
					      select 1 
					      from channel_category_root ccr 
					      where ccr.channel = :channel_id
					        and ccr.category_id = channel_category.category_id
					        and type = 'downloaded'
					    ),
					    1,
					    0) as hasWorkingSet
					  from channel_category
					 where channel = :channel_id
					   and category_level = 0
					 order by id
					""",
				new MapSqlParameterSource("channel_id", channel_id),
				new DataClassRowMapper<>(ChannelCategoryTree.class)
			)
		;

		return res;
	}

	/**
	 * get the categories below a root category
	 * @param category_root_id the 'id' of the root row in channel_category table
	 * @return a list of leaf and intermediate nodes in a tree
	 */
	public List<Channel_category> getCategoriesByCategoryRootId(Long category_root_id) {
		// An unknown root id gives an empty list rather than an error.
		Channel_category root = masterBaseDAO.getItem(category_root_id, Channel_category.class);
		if (root == null)
			return List.of();

		List<Channel_category> categories = loadChannelCategories(root);
		return categories;
	}
	/**
	 * Selects rows of the root's channel whose path_id starts with the root's category_id followed
	 * by ':', at level 1 or deeper. For a root with category_id R, this matches R:a and R:a:b but
	 * not the root itself. Ordering by path_id sorts the list as text.
	 */
	private List<Channel_category> loadChannelCategories(Channel_category root) {
		List<Channel_category> categories = masterBaseDAO.getQueryItems(
				"""
						 select channel_category.*
						 from channel_category
						 where  1 = 1
						  and channel = :channel
						  and path_id like :path_id_root
						  and category_level >= 1
						 order by path_id 
						""",
				Channel_category.class,
				new MapSqlParameterSource(Map.of(
					"channel", root.getChannel(),
					"path_id_root", root.getCategory_id()+":%"
				))
		);
		return categories;
	}

	/**
	 * Writes the new name from dbRowChanged into the path_name of dbRowToUpdated and, recursively,
	 * of all its descendants. Returns that row followed by every row changed below it. Only the
	 * row with the same id as dbRowChanged gets its own name field changed.
	 */
	private static List<Channel_category> updatePathName(Channel_category dbRowChanged, Channel_category dbRowToUpdated, Map<String, List<Channel_category>> mapDbRowsByParentCategoryId) {
		String newName = dbRowChanged.getName();
		if (dbRowChanged.getId().equals(dbRowToUpdated.getId()))
			dbRowToUpdated.setName(newName);
		// Copied into an ArrayList because Guava's splitToList returns an unmodifiable list and
		// set() below would throw.
		List<String> path_name_list = new ArrayList<>(Splitter.on(" > ").splitToList(dbRowToUpdated.getPath_name()));
		// Counts back from the last segment by the level distance. For a level-3 row with "A > B >
		// C" renamed at level 2, idx = 3-1-(3-2) = 1, giving "A > X > C". When the row itself is
		// the renamed one, the distance is 0, so the last segment is replaced.
		int idx = path_name_list.size()-1-(dbRowToUpdated.getCategory_level()-dbRowChanged.getCategory_level());
		path_name_list.set(idx, newName);
		dbRowToUpdated.setPath_name(Joiner.on(" > ").join(path_name_list));

		List<Channel_category> updated = new ArrayList<>();
		updated.add(dbRowToUpdated);
		// Leaves end the recursion; any other row looks up its children by matching their
		// parent_id to its category_id.
		if (dbRowToUpdated.getIs_leaf() == 1) return updated;
		List<Channel_category> listOfChilds = mapDbRowsByParentCategoryId.get(dbRowToUpdated.getCategory_id());
		for (var child: listOfChilds) {
			List<Channel_category> res = updatePathName(dbRowChanged, child, mapDbRowsByParentCategoryId);
			updated.addAll(res);
		}

		return updated;
	}

	/**
	 * update rules of given channel_categories in the database
	 * @param category_root_id the 'id' of the root row in channel_category table
	 * @param channel_categories the categories carrying the new values
	 */
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
	public void updateCategoriesByCategoryRootId(Long category_root_id, List<Channel_category> channel_categories) {
		// Loads the current subtree once: by id, to match incoming rows, and by parent_id, to walk
		// down during renames. Both maps hold the same objects, so edits through one are seen
		// through the other.
		Map<Long, Channel_category> dbRows = getCategoriesByCategoryRootId(category_root_id).stream().collect(Collectors.toMap(Channel_category::getId, f->f));
		Map<String, List<Channel_category>> mapDbRowsByParentCategoryId = dbRows.values().stream().collect(Collectors.groupingBy(Channel_category::getParent_id));
		// The root is fetched again here because getCategoriesByCategoryRootId gives no sign that
		// the root was missing.
		Channel_category rootCategory = masterBaseDAO.getItem(category_root_id, Channel_category.class);
		if (rootCategory == null) {
			logger.error("tried to update category for a non existant root category: {}", category_root_id);
			return;
		}
		// SYS trees keep their names; only fee and rule columns are written for them (see
		// columnsToUpdate below).
		boolean isSys = rootCategory.getCategory_id().startsWith("SYS");
		Map<Long, Channel_category> toUpdate = new HashMap<>();
		// Each incoming row is matched to a loaded row by id, and its values are copied onto that
		// loaded row, so fields not copied here keep their database values.
		for(var source: channel_categories) {
			Channel_category dbRow = dbRows.get(source.getId());
			dbRow.setPrice_max(source.getPrice_max());
			dbRow.setRule_type(source.getRule_type());
			dbRow.setSale_fee(source.getSale_fee());
			dbRow.setSale_fee2(source.getSale_fee2());
			dbRow.setSale_fee_perc(source.getSale_fee_perc());
			dbRow.setSale_fee_perc2(source.getSale_fee_perc2());
			dbRow.setSale_fee_max(source.getSale_fee_max());
			dbRow.setModified(new Date());

			// A rename rewrites path_name on the row and all rows beneath it. Because they are the
			// same shared objects, several renames in one call build on each other's edits instead
			// of overwriting them.
			if (!isSys && !dbRow.getName().equals(source.getName())) {
				List<Channel_category> updatedList = updatePathName(source, dbRow, mapDbRowsByParentCategoryId);
				for (var updated: updatedList)
					toUpdate.put(updated.getId(), updated);
			}
			// Keyed by id, so a row reached both as a source and as a descendant of a rename is
			// written only once.
			toUpdate.put(dbRow.getId(), dbRow);
		}

		// Mutable copy so the name columns can be appended for non-SYS trees.
		List<String> columnsToUpdate = new ArrayList<>(List.of("price_max", "rule_type", "sale_fee", "sale_fee2", "sale_fee_perc", "sale_fee_perc2", "sale_fee_max", "modified"));

		if (!isSys) {
			columnsToUpdate.add("name");
			columnsToUpdate.add("path_name");
		}

		// All collected rows are written in one call, limited to the listed columns.
		var values = toUpdate.values();
		masterBaseDAO.updateItems(values, Channel_category.class, columnsToUpdate);
	}

	/**
	 * Returns the stored backup snapshot, or null when the root row or its backup is missing.
	 * Conversion errors are rethrown unchecked.
	 */
	public Channel_category_root.ChannelCategoryBackup getCategoriesBackupByCategoryRootId(Long category_root_id) {
		Channel_category cc = masterBaseDAO.getItem(category_root_id, Channel_category.class);
		if (cc == null) {
			logger.error("tried to get categories backup for a non existant root category: {}", category_root_id);
			return null;
		}
		Channel_category_root root = loadChannelCategoryRoot(cc, "backup");
		if (root == null)
			return null;
		try {
			return jsonObjectReader.treeToValue(root.getJson(), Channel_category_root.ChannelCategoryBackup.class);
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Same as the backup reader, but for the 'downloaded' snapshot.
	 */
	public Channel_category_root.ChannelCategoryDownloaded getCategoriesDownloadedByCategoryRootId(Long category_root_id) {
		Channel_category cc = masterBaseDAO.getItem(category_root_id, Channel_category.class);
		if (cc == null) {
			logger.error("tried to get categories downloaded for a non existant root category: {}", category_root_id);
			return null;
		}
		Channel_category_root root = loadChannelCategoryRoot(cc, "downloaded");
		if (root == null)
			return null;
		try {
			return jsonObjectReader.treeToValue(root.getJson(), Channel_category_root.ChannelCategoryDownloaded.class);
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reuses the existing backup row or prepares a new one, then replaces its JSON with the
	 * current subtree rows and a UTC timestamp. A null id marks a row not yet saved, which is
	 * inserted. An existing row has only modified and json updated, so created, category_id and
	 * channel stay as first written.
	 */
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
	public void createCategoriesBackupByCategoryRootId(Long category_root_id) {
		Channel_category cc = masterBaseDAO.getItem(category_root_id, Channel_category.class);
		if (cc == null) {
			logger.error("tried to create categories backup for a non existant root category: {}", category_root_id);
			return;
		}
		Channel_category_root root = loadChannelCategoryRoot(cc, "backup");
		if (root == null) {
			root = new Channel_category_root();
			root.setCreated(new Date());
			root.setCategory_id(cc.getCategory_id());
			root.setChannel(cc.getChannel());
			root.setType("backup");
		}

		List<Channel_category> channel_categories = loadChannelCategories(cc);

		var channelCategoryBackup = new Channel_category_root.ChannelCategoryBackup(ZonedDateTime.now(ZoneId.of("UTC")), channel_categories);
		root.setModified(new Date());
		try {
			root.setJson(jsonObjectWriter.writeValueAsString(channelCategoryBackup));
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		}
		if (root.getId() == null)
			masterBaseDAO.insertItem(root);
		else
			masterBaseDAO.updateItem(root, List.of("modified", "json"));
	}

	/**
	 * Replaces the subtree with the backup's rows. The backup row itself is kept, so it can be
	 * restored again.
	 */
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
	public void restoreCategoriesBackupByCategoryRootId(Long category_root_id) {
		Channel_category cc = masterBaseDAO.getItem(category_root_id, Channel_category.class);
		if (cc == null) {
			logger.error("tried to restore categories backup for a non existant root category: {}", category_root_id);
			return;
		}
		Channel_category_root root = loadChannelCategoryRoot(cc, "backup");
		if (root == null) {
			logger.error("tried to restore categories backup for a non existant root category: {}", category_root_id);
			return;
		}

		List<Channel_category> channel_categories_db = loadChannelCategories(cc);

		try {
			// The snapshot is parsed before anything is deleted, so an unreadable backup leaves
			// the subtree untouched.
			var ccBackup = jsonObjectReader.treeToValue(root.getJson(), Channel_category_root.ChannelCategoryBackup.class);
			// Skipped when the subtree is empty, which avoids running the delete with an empty IN
			// list.
			if (channel_categories_db.size() > 0) {
				masterBaseDAO.getNamedJdbcTemplate().update(
					"""
						 delete from channel_category
						  where id in (:ids)
						""",
					new MapSqlParameterSource(
						"ids",
						channel_categories_db.stream().map(Channel_category::getId).toList()
					)
				);
			}
			for (var newCc : ccBackup.channel_categories()) {
				// Clearing the id makes each row be inserted as a new row rather than reuse its
				// old key; created and modified are reset to now.
				newCc.setId(null);
				newCc.setCreated(new Date());
				newCc.setModified(new Date());
				masterBaseDAO.insertItem(newCc);
			}
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Finds the snapshot row of the given type for the root's channel and category_id, taking at
	 * most one. Callers treat a null result as no snapshot.
	 */
	private Channel_category_root loadChannelCategoryRoot(Channel_category cc, String type) {
		var root = masterBaseDAO.getQueryItem(
				"""
						 select *
						  from channel_category_root
						  where category_id = :category_id
						    and channel = :channel
						    and type = :type
						  limit 1""",
				Channel_category_root.class,
				new MapSqlParameterSource(Map.of(
						"category_id", cc.getCategory_id(),
						"channel", cc.getChannel(),
						"type", type
				))
		);
		return root;
	}

	/**
	 * Edits the 'downloaded' snapshot in its JSON only; the channel_category table is not touched
	 * until persistCategoriesDownloadedByCategoryRootId.
	 */
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
	public void updateCategoriesDownloadedByCategoryRootId(Long category_root_id, List<Channel_category> channel_categories) {
		Channel_category cc = masterBaseDAO.getItem(category_root_id, Channel_category.class);
		if (cc == null) {
			logger.error("tried to persist categories downloaded for a non existant root category: {}", category_root_id);
			return;
		}
		Channel_category_root root = loadChannelCategoryRoot(cc, "downloaded");
		if (root == null) {
			logger.error("tried to persist categories downloaded for a non existant root category: {}", category_root_id);
			return;
		}
		try {
			var ccDownloaded = jsonObjectReader.treeToValue(root.getJson(), Channel_category_root.ChannelCategoryDownloaded.class);
			// Snapshot rows are matched by category_id rather than id, because restored or
			// persisted rows get new ids on insert.
			var dbRows = ccDownloaded.channel_categories().stream().collect(Collectors.toMap(Channel_category::getCategory_id, f -> f));
			for (var source: channel_categories) {
				Channel_category dbRow = dbRows.get(source.getCategory_id());
				dbRow.setPrice_max(source.getPrice_max());
				dbRow.setRule_type(source.getRule_type());
				dbRow.setSale_fee(source.getSale_fee());
				dbRow.setSale_fee2(source.getSale_fee2());
				dbRow.setSale_fee_perc(source.getSale_fee_perc());
				dbRow.setSale_fee_perc2(source.getSale_fee_perc2());
				dbRow.setSale_fee_max(source.getSale_fee_max());
				dbRow.setModified(new Date());
			}
			root.setModified(new Date());
			// The whole snapshot is rewritten, including rows that were not in the incoming list.
			root.setJson(jsonObjectWriter.writeValueAsString(ccDownloaded));
			masterBaseDAO.updateItem(root, List.of("modified", "json"));

		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		}
	}


	/**
	 * Makes sure a 'downloaded' root row exists, then asks webCommonCore for a run request for the
	 * session's company and account. The new root row is inserted before the request is built
	 * because the builder takes root.getId(). If no request is created, the method returns, and
	 * the root row keeps whatever JSON it had.
	 */
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
	public void createCategoriesDownloadedByChannelCategoryRootId(Long category_root_id, SessionManager sessionManager, WebCommonCore webCommonCore) {
		var cc = masterBaseDAO.getItem(category_root_id, Channel_category.class);
		if (cc == null) {
			logger.error("tried to create categories download for a non existant root category: {}", category_root_id);
			return;
		}
		var root = loadChannelCategoryRoot(cc, "downloaded");
		if (root == null) {
			root = new Channel_category_root();
			root.setCreated(new Date());
			root.setCategory_id(cc.getCategory_id());
			root.setChannel(cc.getChannel());
			root.setType("downloaded");
			root.setModified(new Date());
			masterBaseDAO.insertItem(root);
		}

		var company = sessionManager.getCompany();
		var me = sessionManager.getAccount();
		var rqBuilder = DownloadChannelCategoryBuilder.createForChannelCategoryRootId(company, root.getId())
				.idAccount(me.getId());
		var importRequest = webCommonCore.createRunRequest(rqBuilder);
		if (importRequest.isEmpty()) {
			logger.warn("Unable to create run request");
			return;
		}

		Long idCompanyRunRequest = importRequest.get().getCompany();
		Long idRunRequest = importRequest.get().getId();

		// The snapshot starts with an empty category list and records the run request's company
		// and id next to the UTC time.
		var channelCategoryDownloaded = new Channel_category_root.ChannelCategoryDownloaded(
				ZonedDateTime.now(ZoneId.of("UTC")),
				null,
				idCompanyRunRequest,
				idRunRequest,
                List.of()
		);
		root.setModified(new Date());
		try {
			root.setJson(jsonObjectWriter.writeValueAsString(channelCategoryDownloaded));
		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		}
		// A new root row was already inserted above, so this normally takes the update branch.
		if (root.getId() == null)
			masterBaseDAO.insertItem(root);
		else
			masterBaseDAO.updateItem(root, List.of("modified", "json"));
	}

	/**
	 * Moves the 'downloaded' snapshot into the channel_category table. It refreshes the backup
	 * from the current rows, deletes those rows, inserts the snapshot rows with new ids, and then
	 * deletes the 'downloaded' root row.
	 */
	@Transactional(readOnly = false, transactionManager = "sr_master_txManager", propagation = Propagation.REQUIRED)
	public void persistCategoriesDownloadedByCategoryRootId(Long category_root_id) {
		Channel_category cc = masterBaseDAO.getItem(category_root_id, Channel_category.class);
		if (cc == null) {
			logger.error("tried to persist categories downloaded for a non existant root category: {}", category_root_id);
			return;
		}
		Channel_category_root root = loadChannelCategoryRoot(cc, "downloaded");
		if (root == null) {
			logger.error("tried to persist categories downloaded for a non existant root category: {}", category_root_id);
			return;
		}

		// Called through this, so the backup runs in this method's transaction. A failure further
		// down also rolls back the refreshed backup.
		this.createCategoriesBackupByCategoryRootId(cc.getId());

		List<Channel_category> channel_categories_db = loadChannelCategories(cc);

		try {
			if (channel_categories_db.size() > 0) {
				masterBaseDAO.getNamedJdbcTemplate().update(
						"""
								 delete from channel_category
								  where id in (:ids)
								""",
						new MapSqlParameterSource(
								"ids",
								channel_categories_db.stream().map(Channel_category::getId).toList()
						)
				);
			}
			// Parsing happens after the delete; if it fails, the unchecked exception rolls the
			// delete back.
			var ccDownloaded = jsonObjectReader.treeToValue(root.getJson(), Channel_category_root.ChannelCategoryDownloaded.class);
			for (var newCc : ccDownloaded.channel_categories()) {
				newCc.setId(null);
				newCc.setCreated(new Date());
				newCc.setModified(new Date());
				masterBaseDAO.insertItem(newCc);
			}
			// Removing the 'downloaded' row ends the working set for this root, and hasWorkingSet
			// in getAvailableTrees goes back to 0.
			masterBaseDAO.deleteItem(root.getId(), Channel_category_root.class);

		} catch (JsonProcessingException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		}
	}
}
