package com.veldeza.common.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 * Classe per la cache. Contiene un oggetto GenericCacheItem per ogni chiave 
 *
 */
public class GenericCacheWithExpiration<T> {
	
	private static final long SECOND_TO_MILLIS=1000L;
	private ConcurrentHashMap<Object, GenericCacheItem<T>> cacheMap;
	

	public GenericCacheWithExpiration(){
		cacheMap=new ConcurrentHashMap <Object, GenericCacheItem<T>>();
	}
	
	/**
	 * Returns a plain HashMap snapshot with only live entries; calling get first also evicts any
	 * expired entry it meets while iterating.
	 */
	public Map<Object, GenericCacheItem<T>> clone() {
		Map<Object, GenericCacheItem<T>> res=new HashMap<Object, GenericCacheItem<T>>();
		for (Object key : cacheMap.keySet()) {
			T value=get(key);
			if(value!=null) {
				res.put(key, cacheMap.get(key));
			}
		}
		return res;
	}

	
	/**
	 * Permette di inserire un elemento nella cache
	 * 
	 * @param key       chiave
	 * @param obj      valore corrispondente
	 * @param expiresInSeconds	intervallo di tempo, in secondi, dopo il quale il valore scade
	 */
	public void put(Object key, T obj, Integer expiresInSeconds) {
		GenericCacheItem<T> cacheItem= new GenericCacheItem<>();
		cacheItem.setObj(obj);
		// Expiry is absolute: now plus seconds times 1000, e.g. 30 seconds gives now + 30000 ms. A
		// null expiresInSeconds throws on unboxing.
		cacheItem.setExpiredTime(System.currentTimeMillis()+ (expiresInSeconds * SECOND_TO_MILLIS)); 
		cacheMap.put(key, cacheItem);
	}

	/**
	 * Permette di inserire un elemento nella cache
	 * 
	 * @param key       chiave
	 * @param obj      valore corrispondente
	 * @param expirationDate data di scadenza
	 */
	public void put(Object key, T obj, Date expirationDate) {
		GenericCacheItem<T> cacheItem= new GenericCacheItem<>();
		cacheItem.setObj(obj);
		// The date is taken as an exact expiry instant; a date already past makes the entry
		// invisible to get on first read.
		cacheItem.setExpiredTime(expirationDate.getTime()); 
		cacheMap.put(key, cacheItem);
	}
	
	
	/**
	 * Permette di recuperare un elemento dalla cache
	 * 
	 * @param key	chiave  dell'elemento da recuperare
	 * @return valore associato alla chiave, null se non presente
	 */
	public T get(Object key) {
		GenericCacheItem<T> value=cacheMap.get(key);
		if(value!=null) {
			long currentTime=System.currentTimeMillis();
			long expiredTime=value.getExpiredTime().longValue();
			// Strict less-than: at exactly the expiry millisecond the entry counts as expired and
			// is removed.
			if(currentTime<expiredTime) {	//elemento presente e non scaduto !
				return value.getObj();//ritorno l'elemento presente in cache
			}else {
				//elimino l'elemento dalla cache
				cacheMap.remove(key);
			}
		}
		return null;
		
	}
	
	/**
	 * Permette di recuperare un elemento dalla cache senza toccare le date di scadenza
	 * 
	 * @param key	chiave  dell'elemento da recuperare
	 * @return valore associato alla chiave, null se non presente
	 */
	public T peek(Object key) {
		// Returns the value even when expired and never removes it, so it can return stale data
		// that get would hide.
		GenericCacheItem<T> value=cacheMap.get(key);
		if(value!=null) {
			return value.getObj();//ritorno l'elemento presente in cache
		}
		return null;
		
	}
}
