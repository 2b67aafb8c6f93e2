/*
 * Keeps per-currency exchange rates in a map, fills it from an online quote service and converts
 * amounts between two currencies using those rates. A single shared instance, built on first use,
 * restores the map and last update time from a serialized file, queues the displayed currencies
 * and the user's default currency, and starts a background thread. That thread polls the queue
 * every second, fetches a rate for each queued currency, writes it into the map and saves the map
 * to disk. Conversions read the map and fetch a missing or zero rate on the spot, and fetched
 * rates are also held in a 30-minute cache list.
 */
package com.obdetra.libmoneywiz.Utils;

import android.content.Context;

import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CurrencyConverter {
	
    public static final String CURRENCIES_DATA_FILE_NAME = "CurrencyData.dat";
    
    private static final String onlineConvertorURL1 = "http://download.finance.yahoo.com/d/quotes.csv?s=USD%s=X&f=sl1d1t1ba&e=.csv";
    private static final String onlineConvertorURL2 = "http://download.finance.yahoo.com/d/quotes.csv?s=%sUSD=X&f=sl1d1t1ba&e=.csv";
    
	/**
	 * Shared instance, created on the first call to sharedCurrencyConverter and returned unchanged
	 * afterwards.
	 */
	private static CurrencyConverter cc = null;
	
	/**
	 * Set by the updater thread after each non-empty pass and restored by loadData; null means no
	 * update has completed, which isOutdated treats as outdated.
	 */
	private Date lastUpdateDate;
	
	/**
	 * Cache of fetched rates, each entry being [currency String, rate Double, fetch Date];
	 * loadCurrencyRate reuses an entry for 30 minutes and overwrites it in place on the next
	 * fetch.
	 */
	private ArrayList<ArrayList<Object>> cachedCurrencyArray = new ArrayList<ArrayList<Object>>();
	
	/**
	 * When true, loadCurrencyRate logs cache hits and each retrieval step.
	 */
	private boolean showStatistics = false;
	
	public CurrencyConverter()
	{
		super();
		
		// Order matters: stored rates load first, reloadCurrencies then adds 0.0 placeholders only
		// for keys still missing, and the thread starts last so it finds a filled queue. The
		// currencyDict and currenciesToUpdate fields are declared lower down but are initialized
		// before this body runs.
		this.loadData();
		
		this.reloadCurrencies();
		
		this.currencyUpdaterThreadFunc.start();
	}
	
	public static CurrencyConverter sharedCurrencyConverter()
	{
    	if (cc == null)
    	{
    		cc = new CurrencyConverter();
    	}
    	return cc;
	}
	
	/**
	 * Returns amount times fromCost divided by toCost, so rates 2.0 and 4.0 turn 10 into 5.0, and
	 * the same code on both sides returns amount unchanged. Returns null when either code is null
	 * or a missing rate cannot be fetched.
	 */
	public Double convertCurrencyLocal(String fromCurValue, String toCurValue, double amount)    
    {
		Double exchangeRate = null;
		
		synchronized (this.currencyDict) { 
			
			if (fromCurValue != null && toCurValue != null)
			{
				if (ObdeTraManager.safeEquals(fromCurValue, toCurValue))
				{
					exchangeRate = amount;
				}
				else
				{
					Double fromCost = this.currencyDict.get(fromCurValue);
					
					Double toCost = this.currencyDict.get(toCurValue);
					
					//in case currency we have not up to date try to update it immediately
					if (fromCost == null || fromCost == 0)
					{
						// A missing or 0.0 rate is fetched now while the map lock is held. The
						// result is stored only if the key is absent, so a 0.0 placeholder stays
						// for the updater thread to overwrite.
						fromCost = loadCurrencyRate(fromCurValue);
						
						synchronized (this.currencyDict) { 
							if (fromCost != null && this.currencyDict.get(fromCurValue) == null)
								this.currencyDict.put(fromCurValue,fromCost);
						}
						
						if (fromCost == null) return exchangeRate;
					}
					
					if (toCost == null || toCost == 0)
					{
						toCost = loadCurrencyRate(toCurValue);
						
						synchronized (this.currencyDict) { 
							if (toCost != null && this.currencyDict.get(toCurValue) == null)
								this.currencyDict.put(toCurValue,toCost);
						}
						
						if (toCost == null) return exchangeRate;
					}
					
					exchangeRate = fromCost*amount/toCost;
				}
			}
		}			
        
        return exchangeRate;
    }
    
    /**
     * Wraps the shared instance's conversion and turns a null result into 0.0, so a failed
     * conversion reads as zero.
     */
    public static Double convertCurrency(String fromCurValue, String toCurValue, double amount)
    {
    	Double res = sharedCurrencyConverter().convertCurrencyLocal(fromCurValue, toCurValue, amount);
    	
    	if (res == null) res =new Double(0.0);
    	
    	return res;
    }
    
	/**
	 * Outdated after one hour, that is 3600*1000 ms since the last completed update pass.
	 */
	public boolean isOutdated()
	{
		//never updated yet counts as outdated
		return this.lastUpdateDate == null || (new Date()).getTime() - this.lastUpdateDate.getTime()>3600*1000; 
	}

	/**
	 * Re-queues the currencies to display when outdated and returns true in that case; the
	 * fetching itself happens later on the updater thread.
	 */
	public boolean updateIfNeeded()
	{
		boolean ok = false;
		
		if (this.isOutdated())
		{
			ok = true; 			
			
			this.reloadCurrencies();
		}
		
		return ok;
	}
	
	/**
	 * Replaces the update queue with the currencies to display plus the user's default currency,
	 * then gives each queued currency not yet in the map a 0.0 placeholder. The updater thread
	 * only writes keys already present, so the placeholder is what lets it store the fetched rate.
	 * Locks are taken currenciesToUpdate first, then currencyDict, the same order as in
	 * updateCurrency and removeCurrency.
	 */
	private void reloadCurrencies()
	{
		synchronized (this.currenciesToUpdate) {
		
			currenciesToUpdate.clear();
			
			ArrayList<String> arr = ObdeTraManager.sharedManager().currenciesToDisplayArray();
			
			currenciesToUpdate.addAll(arr);
			
			//add user local currency
    		String localCurrency = ObdeTraManager.sharedManager().getUser().getAppSettings().getDefaultCurrency();
    		
    		if (!this.currenciesToUpdate.contains(localCurrency)) this.currenciesToUpdate.add(localCurrency);
    		
    		synchronized (this.currencyDict) {
    		
    			for (String key:currenciesToUpdate)
    			{
    				if (this.currencyDict.get(key)==null) this.currencyDict.put(key, 0.0);
    			}
    		}
		
		}		
	}
	
	public boolean updateCurrency(String currency)
	{
		synchronized (this.currenciesToUpdate) {
		
			// Duplicates may be queued; each copy is fetched during the pass, and removeAll drops
			// every copy afterwards.
			this.currenciesToUpdate.add(currency);
    		
    		synchronized (this.currencyDict) {
    			if (this.currencyDict.get(currency)==null) this.currencyDict.put(currency, 0.0);
    		}
    		
		}
		
		return true;
	}
	
	public boolean removeCurrency(String currency)
	{
		if (!ObdeTraManager.safeEquals(currency, "USD"))//USD is the base currency of the rates, so keep it
		{
			synchronized (this.currenciesToUpdate) {
	
				synchronized (this.currencyDict) {
					
					// Removing the key also keeps a fetch already in progress from adding it back,
					// because the updater only writes keys that are still present.
					this.currencyDict.remove(currency);	
					this.currenciesToUpdate.remove(currency);
				}
			}
		}				
    		
		return true;
	}
	
	/**
	 * Restores the map and the last update date from a serialized HashMap under the keys
	 * "currencyDict" and "lastUpdateDate". Returns false when the file is missing or reading
	 * fails, and leaves the current map untouched in those cases.
	 */
	public boolean loadData()
	{
		synchronized (this.currencyDict) {
		
			try
			{
				String path = FSHelper.applicationDataDirectory().concat("/"+CURRENCIES_DATA_FILE_NAME);
				
				File file = new File(path);
				
				if (!file.exists()) return false;
				
				FileInputStream fis = new FileInputStream(file);
				HashMap<String, Object> savedData;
				try
				{
				
				ObjectInputStream ois = new ObjectInputStream(fis);
				
					savedData = (HashMap<String, Object>)ois.readObject();
				
					ois.close();
				}
				finally
				{
					fis.close();
				}
				
				if (savedData == null) return false;
				
				this.lastUpdateDate = (Date)savedData.get("lastUpdateDate");
				
				HashMap<String, Double> dict = (HashMap<String, Double>)savedData.get("currencyDict");
				
				if (dict != null)
				{
					// The stored map replaces the current entries instead of merging with them.
					this.currencyDict.clear();
					
					this.currencyDict.putAll(dict);
				}				
				
				return true;
			}
			catch(Exception ex)
			{
				Log.e("currency", ex.getMessage(), ex);
				return false;
			}
		}
	}

	/**
	 * Writes the map and the last update date under the same two keys that loadData reads; holding
	 * the map lock keeps other writers out of the map while it is serialized.
	 */
	private boolean saveData()
	{
		synchronized (this.currencyDict) {
		
			try
			{
				String path = FSHelper.applicationDataDirectory().concat("/"+CURRENCIES_DATA_FILE_NAME);
				
				HashMap<String, Object> dataToSave = new HashMap<String, Object>();
				
				dataToSave.put("currencyDict", currencyDict);
				
				dataToSave.put("lastUpdateDate", this.lastUpdateDate);
				
				File file = new File(path);
				
				FileOutputStream fos = new FileOutputStream(file);
				try
				{
				
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				
				oos.writeObject(dataToSave);
				
					oos.close();
				}
				finally
				{
					fos.close();
				}
				
				return true;
			}
			catch(Exception ex)
			{
				Log.e("currency", ex.getMessage(), ex);
				return false;
			}
		}
	}
	
	private HashMap<String, Double> currencyDict = new HashMap<String, Double>();
		
	private ArrayList<String> currenciesToUpdate = new ArrayList<String>();//thread safe
	
	private Thread currencyUpdaterThreadFunc = new Thread()
	{
		  public void run()
		  {			  
			  // The loop condition holds while run executes, so passes repeat indefinitely: wait
			  // for a non-empty queue, fetch a snapshot of it, then save.
			  while(this.isAlive())
			  {
				  ArrayList<String> currenciesToProcess = new ArrayList<String>();				  
				  
				  while(true)
				  {				
					  int currToUpdateCount;
					  
					  synchronized (currenciesToUpdate) {
							
						  currToUpdateCount = currenciesToUpdate.size();
					  }
					  
					  if (currToUpdateCount>0) break;
				  
					  //wait until there are currencies to update
					  try
					  {
						  sleep(1000);
					  }
					  catch (Exception ex)
					  {
						  Log.e("Currency", ex.getLocalizedMessage(), ex);
					  }
				  }				  
				  
				  // Works on a snapshot so the queue lock is not held during network fetches.
				  synchronized (currenciesToUpdate) {
			
					  currenciesToProcess.clear();
					  
					  currenciesToProcess.addAll(currenciesToUpdate);
				  }							 
				  
				  if (currenciesToProcess.size()>0) Log.e("CurrencyConverter", "Currencies update started...");
				  
				  for (String currency : currenciesToProcess)
				  {
					  Double exchangeRate = loadCurrencyRate(currency);
					  
					  Log.e("CurrencyConverter",currency + "=" + exchangeRate);
					  
					  synchronized (currencyDict) {
						  
						  // Rates are written only for currencies still in the map, so one removed
						  // during the pass is not added back.
						  if (exchangeRate != null && currencyDict.get(currency) != null) currencyDict.put(currency, exchangeRate);
					  }
				  }
				  
				  if (currenciesToProcess.size()>0) 
				  {
					  Log.e("CurrencyConverter", "Currencies update done.");
								  
					  lastUpdateDate = new Date();
				  }
				  
				  // Keeps only the entries queued during the pass: a processed snapshot [EUR, GBP]
				  // with JPY added meanwhile leaves the queue as [JPY].
				  synchronized (currenciesToUpdate) {
									  					  
					  ArrayList<String> tmp = new ArrayList<String>(currenciesToUpdate);
					  
					  tmp.removeAll(currenciesToProcess);
					  
					  currenciesToProcess.clear();
					  
					  currenciesToUpdate.clear();
					  
					  currenciesToUpdate.addAll(tmp);
				  }
				  
				  // Each pass ends by saving the map to disk.
				  currenciesDidUpdated(null);
			 }
		}
	};
		
	private void currenciesDidUpdated(Object object)
	{
		saveData();
	}
	
	/**
	 * Returns a cached rate younger than 30 minutes. Otherwise it queries the first URL form and,
	 * if that yields null or 0.0, the second form, whose value is inverted. A null HTTP result on
	 * either attempt ends the search with null. Any non-null result, even 0.0, is cached with the
	 * current time.
	 */
	private synchronized Double loadCurrencyRate(String currency)
	{
		Double rate = 0.0;
	
		int processedIdx = 0;
		
		synchronized (this.cachedCurrencyArray) {
		
			ArrayList<Object> curValArr;
			for (int ind = 0; ind < this.cachedCurrencyArray.size(); ind++)
			{
				curValArr = this.cachedCurrencyArray.get(ind);
				
				String currVal =  (String)curValArr.get(0);
				
				if (currVal.equals(currency))
				{
					Date lastDate = (Date)curValArr.get(2);
					
					if (lastDate!=null)
					{
						//half an hour caching
						if ((new Date()).getTime() - lastDate.getTime() < 1000 * 60 * 30)
						{
							Double val = (Double)curValArr.get(1);
							
							if (val != null)
							{
								if (this.showStatistics)
									Log.e("loadCurrencyRate", "we got the value from cache");
								
								rate = val;
								
								return rate;
							}
						}
					}
					
					// A stale or empty entry stops the scan and falls through to a fresh fetch.
					break;
				}
			}
		}
		
		String curRate = null;
		
		if (this.showStatistics)
			Log.e("loadCurrencyRate", "start retrieve");
		
		while (true)
		{
			String onlineConvertorUrl = String.format(onlineConvertorURL1, currency);
			
			if (processedIdx == 1)
			{
				onlineConvertorUrl = String.format(onlineConvertorURL2, currency);
			}
			
			if (this.showStatistics)
				Log.e("loadCurrencyRate", "retrieve link: " + onlineConvertorUrl);
			
			// serviceURL may replace the service prefix with a configured base before the request
			// is sent.
			curRate = URLHelper.stringWithContentsOfURL(serviceURL(onlineConvertorUrl), 5);
			
			if (this.showStatistics)
				Log.e("loadCurrencyRate", "res: " + (curRate==null?"(null)":curRate));
			
			if (curRate == null)
			{
				if (this.showStatistics)
					Log.e("loadCurrencyRate", "end retrieve with null");
				
				rate = null;
				
				break;
			}
			
			String[] fields = StringsHelper.customSplitFromString(curRate, ",");
			
			// USD is set to 1.0 once a response arrives, but a reply without a comma still resets
			// it to null below.
			if (ObdeTraManager.safeEquals(currency, "USD"))
			{
				rate = 1.0;
			}
			else if (fields.length > 1)
			{			
				String rateStr = fields[1];
				
				try
				{
					rate = NumberHelper.parseDouble(rateStr);
					
					if (processedIdx == 1)
					{
						// The second form is inverted, so a quoted 0.8 becomes 1.25. A parse
						// failure leaves rate at its previous value, which is 0.0 on the first
						// attempt and so triggers the second attempt.
						rate = 1.0/NumberHelper.parseDouble(rateStr);
					}	
				}
				catch (Exception ex)
				{
					Log.e("CurrencyConverter", "Incorrect rate value: " + rateStr);
				}
			}
									
			if (fields.length <= 1)
			{
				rate = null;
			}
			
			processedIdx++;
	
			// processedIdx 1 means one attempt is done, and a null or 0.0 result retries once with
			// the second form. After two attempts the result is kept as it is.
			if (processedIdx < 2 && (rate == null || rate.doubleValue() == 0.0)) continue;
			
			if (this.showStatistics)
				Log.e("loadCurrencyRate", "end retrieve");
			
			synchronized (this.cachedCurrencyArray) {
				
				if (rate != null)
				{
					ArrayList<Object> valArr = new ArrayList<Object>();
					
					valArr.add(currency);
					
					valArr.add(rate);
					
					valArr.add(new Date());
					
					int valFoundIndex = -1;
					for (int ind = 0; ind < this.cachedCurrencyArray.size(); ind++)
					{
						ArrayList<Object> curValArr2 = this.cachedCurrencyArray.get(ind);
						
						String currVal = (String)curValArr2.get(0);
						
						if (currVal.equals(currency))
						{	
							valFoundIndex = ind;
							break;
						}
					}
					
					// Holds at most one cache entry per currency, because an existing entry is
					// overwritten in place.
					if (valFoundIndex>-1)
						this.cachedCurrencyArray.set(valFoundIndex, valArr);
					else
						this.cachedCurrencyArray.add(valArr);
					
					if (this.showStatistics)
						Log.e("loadCurrencyRate", "we put the value to cache");
				}
			}			
			
			break;
		}
		
		return rate;
	}

	/**
	 * The setting currencyRatesURL (preferences MW_PREFFS), e.g. "http://127.0.0.1:8766/", takes the place of the
	 * fixed service's "http://download.finance.yahoo.com/d/"; without it the fixed addresses are asked.
	 */
	private static String serviceURL(String url)
	{
		// Without an application context, base stays null and the URL is used unchanged.
		Context context = AppDelegate.getContext();
		String base = context == null ? null : context.getSharedPreferences(AppDelegate.PREFFS_NAME, Context.MODE_PRIVATE).getString("currencyRatesURL", null);
		return base == null ? url : url.replace("http://download.finance.yahoo.com/d/", base);
	}

	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}
	
}
