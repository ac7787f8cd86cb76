/*
 * Reads and writes settings kept as a tree of key, value and children nodes under the "shop" array
 * of a JSON object. The constructor converts that array into SettingNode objects, or starts an
 * empty list when it is missing or not an array, and lookups and updates then work only on that
 * list. Keys are paths joined with "§" that must begin with "shop", as buildKey produces. save
 * copies the list back into root's "shop" field, so changes show in root and toString only after
 * save, and other root fields are left as they were.
 */
package com.veldeza.common.model.json;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

@Getter
public class ShopSettingManager {
	private final ObjectNode root;
	private List<SettingNode> shop;
	/**
	 * Dates are written as text rather than numeric timestamps, which is why the demo reads a
	 * stored Date back as a String.
	 */
	private final ObjectMapper mapper = new ObjectMapper().configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
	private final String nodeLevelSeparator = "§";
	

	public ShopSettingManager(ObjectNode root) {
		this.root = root;
		JsonNode shopNode = root.get("shop");
		if (shopNode != null && shopNode.isArray()) {
			shop = mapper.convertValue(shopNode, new TypeReference<List<SettingNode>>() {});
		} else {
			shop = new ArrayList<>();
		}
	}
	
	/**
	 * buildKey("a", "b") returns "shop§a§b".
	 */
	public String buildKey(String ...parts) {
		List<String> all = new ArrayList<String>(); 
				all.add("shop");
		all.addAll(Arrays.asList(parts));
		return String.join(nodeLevelSeparator,all);
	}

	private String[] levels(String key) {
		// Pattern.quote makes split treat the separator literally, not as a regex.
		return key.split(Pattern.quote(nodeLevelSeparator));
	}

	/**
	 * Cerca un nodo per key in modo ricorsivo seguendo la key splittata.
	 */
	public SettingNode find(String key) {
		String[] levels = levels(key);
		if (levels.length == 0)
			return null;
		// La root è sempre "shop", quindi saltiamo il primo elemento
		if (!"shop".equals(levels[0]))
			return null;
		return find(shop, levels, 1);
	}

	/**
	 * At each level the first node whose key equals the path part is taken and later nodes with
	 * that key are never searched; a missing part, or a key of just "shop", gives null.
	 */
	private SettingNode find(List<SettingNode> nodes, String[] levels, int index) {
		if (nodes == null || index >= levels.length)
			return null;
		for (SettingNode node : nodes) {
			if (levels[index].equals(node.getKey())) {
				if (index == levels.length - 1) {
					return node;
				}
				return find(node.getChildren(), levels, index + 1);
			}
		}
		return null;
	}

	/**
	 * Aggiorna o crea un valore ricorsivamente in base alla key.
	 * Se i nodi intermedi non esistono, vengono creati.
	 */
	public boolean upsertValueRecursive(String key, Object value) {
		String[] levels = levels(key);
		if (levels.length == 0 || !"shop".equals(levels[0]))
			return false;
		List<SettingNode> currentList = shop;
		SettingNode currentNode = null;
		// Reuses the first node matching each part and appends a new node with an empty children
		// list where none exists, so upserting shop§a§b into an empty tree adds a with child b.
		// The change stays in the list until save.
		for (int i = 1; i < levels.length; i++) {
			final String part = levels[i];
			currentNode = null;
			for (SettingNode node : currentList) {
				if (part.equals(node.getKey())) {
					currentNode = node;
					break;
				}
			}
			if (currentNode == null) {
				// Crea nodo intermedio
				currentNode = new SettingNode();
				currentNode.setKey(part);
				currentNode.setChildren(new ArrayList<>());
				currentList.add(currentNode);
			}
			currentList = currentNode.getChildren();
		}
		// Imposta il valore sull'ultimo nodo trovato o creato
		currentNode.setValue(mapper.valueToTree(value));
		return true;
	}

	/**
	 * Recupera il valore castato o default, cercando per key.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getValueOrDefault(String key, Class<T> type, T defaultValue) {
		// The default is returned when the key is absent or its value is null; otherwise Jackson
		// converts the stored tree and throws IllegalArgumentException if it cannot become the
		// type.
		SettingNode node = find(key);
		if (node != null && node.getValue() != null) {
			return mapper.convertValue(node.getValue(), type);
		}
		return defaultValue;
	}

	/**
	 * Sincronizza la modifica su root per la lista shop
	 */
	public void save() {
		// Riscrive solo la parte shop, tutto il resto resta intatto
		JsonNode updatedShop = mapper.valueToTree(shop);
		// Replaces the whole shop array with the current list.
		root.set("shop", updatedShop);
	}

	/**
	 * Verifica se la chiave esiste.
	 */
	public boolean exists(String key) {
		return find(key) != null;
	}

	@Override
	public String toString() {
		return root.toString();
	}

	// --- DEMO MAIN ---
	public static void main(String[] args) throws Exception {
		String jsonString = """
				{
				  "shop": [
				    {
				      "key": "shop-post-sales",
				      "value": null,
				      "children": [
				        {
				          "key": "shop-post-sales-general",
				          "value": null,
				          "children": [
				            {
				              "key": "shop-post-sales-general-download-orders",
				              "value": true,
				              "children": []
				            }
				          ]
				        }
				      ]
				    }
				  ],
				  "otherField": "non deve essere toccato"
				}
				""";

		ObjectMapper mapper = new ObjectMapper();
		ObjectNode shopSettingNode = (ObjectNode) mapper.readTree(jsonString);
		ShopSettingManager 	shopSettingManager = new ShopSettingManager(shopSettingNode);

		String key = shopSettingManager.buildKey("shop-post-sales", "shop-post-sales-general", "shop-post-sales-general-download-orders");

		// 1. Lettura
		Boolean downloadOrders = shopSettingManager.getValueOrDefault(key, Boolean.class, false);
		System.out.println("Download orders: " + downloadOrders);

		// 2. Scrittura (upsert ricorsivo)
		shopSettingManager.upsertValueRecursive(key, new Date());
		// Needed before printing, because toString prints root, not the list.
		shopSettingManager.save();

		System.out.println("Updated JSON:");
		System.out.println(shopSettingManager.toString());
		
		// Re-parsing the printed text shows the stored date reads back as a string that
		// OffsetDateTime can parse.
		ObjectNode setting = (ObjectNode) mapper.readTree(shopSettingManager.toString());
		ShopSettingManager shopNodeManager = new ShopSettingManager(setting);

		 String lastDate = shopNodeManager.getValueOrDefault(key, String.class, null);
		 if (StringUtils.isNotBlank(lastDate)) {
		        OffsetDateTime odt = OffsetDateTime.parse(lastDate);
		        System.out.println("Last date order: " + Date.from((odt.toInstant())));
		 }

	}
}
