/*
 * Serves dashboard chart data to a logged-in company user who holds the post_sales permission.
 * Post-sales charts are queried from OrderDAO on each request. The presales chart goes through
 * _getStatistic, which keeps a computed result in a statistic row and recomputes it from
 * ListingDAO once its expiry has passed. When the session has anonymization enabled, catalog names
 * and credentials in the returned rows are masked in place before the rows are wrapped in a
 * Response under the "data" key.
 */
package com.veldeza.company.ws.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.veldeza.common.exception.BaseException;
import com.veldeza.common.exception.WebBaseException;
import com.veldeza.common.model.Pagination;
import com.veldeza.common.model.Response;
import com.veldeza.common.model.db.company.Statistic;
import com.veldeza.company.ws.dao.ListingDAO;
import com.veldeza.company.ws.dao.OrderDAO;
import com.veldeza.company.ws.dao.StatisticDAO;
import com.veldeza.master.ws.account.SessionManager;
import com.veldeza.webcommon.Anonymizer;
import com.veldeza.webcommon.WebCommonUtils;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/dashboard")
public class DashboardController
{
	private static final Logger logger = LoggerFactory.getLogger( DashboardController.class.getName() );

	@Autowired private SessionManager session;
	@Autowired private OrderDAO orderDAO;
	@Autowired private ListingDAO listingDAO;
	@Autowired private WebCommonUtils commonUtils;
	@Autowired private StatisticDAO statisticDAO;

	/**
	 * The path type selects one of three OrderDAO queries, and any other value is rejected with
	 * DASHBOARD_CHART_NOT_FOUND. Login and permission checks run first. Every failure, including a
	 * BaseException from the DAO, surfaces as a WebBaseException built with HttpStatus.OK.
	 */
	@GetMapping("/postsales/{type}")
	public Object postSalesCounter( @PathVariable(required=true) String type,
									Pagination pagination,
									@RequestParam(value="groupby", required=true) String groupby ) throws WebBaseException
	{
		if( !session.isLogged() ) {
			throw new WebBaseException( HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic" );
		}
		if( !commonUtils.checkPermission( "post_sales" ) ) {
			throw new WebBaseException( HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account" );
		}
		try {
			List<Map<String, Object>> data;
			switch ( type )
			{
				case "timing":
					data = orderDAO.getDashboardTiming( pagination, groupby, 4 );
					break;

				case "counter":
					data = orderDAO.getDashboardCounter( pagination, groupby, 4 );
					break;

				case "marketplace":
					data = orderDAO.getDashboardMarketplace( pagination, groupby, 8 );
					break;

				default:
					throw new WebBaseException( HttpStatus.OK, "DASHBOARD_CHART_NOT_FOUND", "sr_company_ws.error.dashboard" );
			}
			// Masking edits the returned maps in place. Rows without a catalog are left alone. A
			// row whose catalog is the literal "other" keeps that label, and the catalog of each
			// entry in its "detail" list is masked instead, so such rows are expected to carry
			// that list.
			if( Anonymizer.isAnonymizationEnabled( session ) )
			{
				for ( Map<String, Object> row : data )
				{
					String catalog = (String) row.get( "catalog" );
					if( catalog == null )
					{
						continue;
					}
					if( !catalog.equals( "other" ) )
					{
						row.put( "catalog", Anonymizer.maskSensitiveInfoOfCatalogName( catalog ) );
					}
					else
					{
						List<Map<String, Object>> detail = (List<Map<String, Object>>) row.get( "detail" );
						for ( Map<String, Object> rowDetail : detail )
						{
							String detailCatalog = (String) rowDetail.get( "catalog" );
							rowDetail.put( "catalog", Anonymizer.maskSensitiveInfoOfCatalogName( detailCatalog ) );
						}
					}
				}
			}
			Response<Map<String, Object>> res = new Response<Map<String, Object>>();
			res.setSuccess( true );
			res.setRoot( Map.of(
							"data", data
			) );
			return new ResponseEntity<Object>( res, HttpStatus.OK );
		}
		catch (BaseException e)
		{
			throw new WebBaseException( HttpStatus.OK, e );
		}
	}

	/**
	 * Builds the same response as the "timing" case of postSalesCounter, with no anonymization
	 * step and a mutable HashMap as the root.
	 */
	public Object postSalesTiming( Pagination pagination,
								   @RequestParam(value="groupby", required=true) String groupby ) throws WebBaseException
	{
		if( !session.isLogged() ) {
			throw new WebBaseException( HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic" );
		}
		if( !commonUtils.checkPermission( "post_sales" ) ) {
			throw new WebBaseException( HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account" );
		}
		try {
			Map<String, Object> map = new HashMap<>();
			map.put( "data", orderDAO.getDashboardTiming( pagination, groupby, 4 ) );
			Response<Map<String, Object>> res = new Response<Map<String, Object>>();
			res.setSuccess( true );
			res.setRoot( map );
			return new ResponseEntity<Object>( res, HttpStatus.OK );
		}
		catch (BaseException e)
		{
			throw new WebBaseException( HttpStatus.OK, e );
		}
	}

	/**
	 * Serves the presales statistic from the cached row, with "updated" taken from the row's
	 * modified time. The insert and update that _getStatistic performs run inside this transaction
	 * on the company transaction manager, and any exception escaping the method rolls it back.
	 */
	@GetMapping("/presales")
	@Transactional(transactionManager = "companyTransactionManager", propagation = Propagation.REQUIRED, rollbackFor = {Exception.class})
	public Object preSales( Pagination pagination,
							   @RequestParam(value="", required=true) String groupby ) throws WebBaseException
	{
		if( !session.isLogged() ) {
			throw new WebBaseException( HttpStatus.OK, "USER_NOT_LOGGED", "sr_company_ws.error.generic" );
		}
		if( !commonUtils.checkPermission( "post_sales" ) ) {
			throw new WebBaseException( HttpStatus.OK, "OPERATION_NOT_PERMITTED", "sr_company_ws.error.account" );
		}
		try {
			JsonNode data;
			Date updated;
			// A failure while loading or recomputing the statistic is logged and replaced by an
			// empty JSON object stamped with the current time, so the endpoint still answers with
			// success.
			try
			{
				Statistic statistic = _getStatistic( "presales", () -> listingDAO.loadPresaleStatistic() );
				data = statistic.getContent();
				updated = statistic.getModified();
			}
			catch( Exception e )
			{
				logger.error( "error producing statistic for {}", "presales", e );
				data = JsonNodeFactory.instance.objectNode();
				updated = new Date();
			}
			if( Anonymizer.isAnonymizationEnabled( session ) )
			{
				// Indexed access expects the stored content to be a JSON array of objects. For the
				// empty-object fallback, size() is 0 and the loop does nothing. Each row has
				// "catalog" and "credential" masked only when the key is present.
				for ( int i = 0; i < data.size(); i++ )
				{
					ObjectNode row = (ObjectNode) data.get( i );
					if( row.has( "catalog" ) )
					{
						row.put( "catalog", Anonymizer.maskSensitiveInfoOfCatalogName( row.path( "catalog" ).asText( "" ) ) );
					}
					if( row.has( "credential" ) )
					{
						row.put( "credential", Anonymizer.maskSensitiveInformation( row.path( "credential" ).asText( "" ) ) );
					}
				}
			}
			Response<Map<String, Object>> res = new Response<Map<String, Object>>();
			res.setSuccess( true );
			res.setRoot( Map.of(
							"data", data,
							"updated", updated
			) );
			return new ResponseEntity<Object>( res, HttpStatus.OK );
		}
		catch (BaseException e)
		{
			throw new WebBaseException( HttpStatus.OK, e );
		}
	}

	/**
	 * Returns the cached statistic of the given type while its expire time is still in the future;
	 * otherwise it recomputes the content with the supplier and stores the result. A missing row,
	 * or a row with no expire date, counts as expired.
	 */
	public Statistic _getStatistic( String statisticType, Supplier<List<Map<String, Object>>> statisticSupplier )
			throws BaseException
	{
		ObjectMapper mapper = new ObjectMapper();
		Statistic statistic = statisticDAO.getStatisticByType( statisticType );
		Function<Statistic, Boolean> isExpired =
				st -> Optional.ofNullable( st )
						.map( Statistic::getExpire )
						.map( e -> new Date().compareTo( e ) > 0 )
						.orElse( true );
		Boolean expired = isExpired.apply( statistic );
		if( !expired )
		{
			return statistic;
		}
		// A missing row is first inserted as a placeholder with content "{}" and an expiry one day
		// in the past, so a row exists for the update below and still reads as expired until that
		// update lands.
		if( statistic == null )
		{
			statistic = new Statistic();
			statistic.setCreated( new Date() );
			statistic.setStatistic_type( statisticType );
			statistic.setExpire( Timestamp.valueOf( LocalDateTime.now().minusDays( 1 ) ) );
			statistic.setContent( "{}" );
			statistic.setModified( new Date() );

			statisticDAO.insert( statistic );
		}
		List<Map<String, Object>> data = statisticSupplier.get();
		JsonNode jdata = mapper.convertValue( data, JsonNode.class );
		// The TTL is read in seconds from the global stats-data-ttl property and defaults to 600
		// when unset. With 600, a statistic computed at 10:00:00 expires at 10:10:00 and is served
		// from the row until then.
		Integer statsDataTTL = Optional.ofNullable( commonUtils.getPropertyValueByKey( "global", "stats-data-ttl" ) )
										.map( JsonNode::asInt )
										.orElse( 600 );
		LocalDateTime expire = LocalDateTime.now().plusSeconds( statsDataTTL );


		statistic.setExpire( Timestamp.valueOf( expire ) );
		statistic.setModified( new Date() );
		statistic.setContent( jdata.toString() );
		// The row is updated by its id, and the same object is returned so the caller sees the
		// fresh content and modified time.
		statisticDAO.update( statistic.getId(), statistic );
		return statistic;
	}
}
