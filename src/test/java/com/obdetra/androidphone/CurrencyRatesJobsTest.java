/*
 * Tests how currency rates are fetched from an HTTP service on 127.0.0.1. appAsking stores the
 * service's address under currencyRatesURL in the app's preferences, then starts a new app process
 * that reads it. The first test uses CurrencyRateServer and a planted two-hour-old rates file. It
 * checks that turning a currency on fetches and saves new rates, that those rates drive net worth
 * and transfers, and that a failed fetch keeps a currency off. The second test uses a small quote
 * server from quotes to check how rates are looked up, inverted and combined.
 */
package com.obdetra.androidphone;

import static com.obdetra.androidphone.UserSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.obdetra.androidphone.AppSettings.Currencies.CurrenciesSettingsActivity;
import com.obdetra.androidphone.CreateEdit.Transactions.Transfer.TransferTransactionViewActivity;
import com.obdetra.libmoneywiz.AppDelegate;
import com.obdetra.libmoneywiz.Core.CoreData.Account;
import com.obdetra.libmoneywiz.Core.ObdeTraManager;
import com.obdetra.libmoneywiz.Utils.CurrencyConverter;
import com.obdetra.libmoneywiz.Utils.FSHelper;
import com.obdetra.stubs.CurrencyRateServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 69: currency rates from the rate service that the setting currencyRatesURL names (the stand-in CurrencyRateServer). */
@RunWith(RobolectricTestRunner.class)
public class CurrencyRatesJobsTest {
	/**
	 * Set by appAsking and stopped after each test, so every test must call appAsking first or
	 * tearDown throws NullPointerException.
	 */
	private HttpServer server;

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Points the app's rate requests at rates, then starts a new process of the app. */
	private ObdeTraManager appAsking(HttpServer rates) {
		server = rates;
		// Servers bind port 0, so the port they were actually given is read from getAddress. The
		// preference is committed before newProcess so the new process reads it when it starts.
		RuntimeEnvironment.getApplication().getSharedPreferences(AppDelegate.PREFFS_NAME, Context.MODE_PRIVATE).edit()
				.putString("currencyRatesURL", "http://127.0.0.1:" + rates.getAddress().getPort() + "/").commit();
		return newProcess();
	}

	private static File ratesFile() throws Exception {
		// Marks external storage as mounted each time, before FSHelper.applicationDataDirectory
		// resolves the directory.
		ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		return new File(FSHelper.applicationDataDirectory(), CurrencyConverter.CURRENCIES_DATA_FILE_NAME);
	}

	/** The rates CurrencyData.dat holds once the converter of this process has fetched them after since and saved them. */
	private static Map<?, ?> savedRates(Date since) {
		// Polls up to 250 rounds. It returns the saved rates only once the converter's last update
		// is later than since and matches the lastUpdateDate in the file, so an older file, such
		// as the planted one, is not taken for a new save.
		for (int i = 0; i < 250; i++) {
			Date updated = CurrencyConverter.sharedCurrencyConverter().getLastUpdateDate();
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(ratesFile()))) {
				HashMap<?, ?> saved = (HashMap<?, ?>) in.readObject();
				// A missing or half-written file, or a null last update date, throws; the catch
				// treats all of these as "try again".
				if (updated.after(since) && updated.equals(saved.get("lastUpdateDate"))) return (Map<?, ?>) saved.get("currencyDict");
			} catch (Exception e) {
				// not written yet
			}
			sleep();
		}
		// Reached only when all 250 rounds passed without a matching save.
		throw new AssertionError("no rates saved");
	}

	@Test
	public void job69RatesComeFromTheServiceAreStoredAndTheHourOldOnesFetchedAgain() throws Exception {
		// Marks the start of the test, so savedRates can tell rates fetched during it from older
		// ones.
		Date started = new Date();
		ObdeTraManager manager = appAsking(CurrencyRateServer.start(0, CurrencyRateServer.RATES_FILE));
		Account wallet = manager.createCashAccountWithName("Wallet", "", 100.0, "USD", true, null, false, true);
		Account euros = manager.createCashAccountWithName("Euros", "", 46.0, "EUR", true, null, false, true);

		CurrenciesSettingsActivity currencies = SettingsJobsTest.openSetting(R.id.btnCurrencies, CurrenciesSettingsActivity.class);
		// Both helpers come from SettingsJobsTest: one opens the Currencies setting, the other
		// waits until its currency list has loaded.
		ListView list = SettingsJobsTest.loadedCurrencies(currencies);
		// CurrencyData.dat as a run two hours ago left it
		HashMap<String, Object> old = new HashMap<String, Object>();
		old.put("currencyDict", new HashMap<String, Double>(Map.of("USD", 1.0, "EUR", 0.5)));
		// Two hours old, beyond the hour the test name gives for rates to be fetched again.
		old.put("lastUpdateDate", new Date(started.getTime() - 2 * 3600 * 1000));
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(ratesFile()))) {
			out.writeObject(old);
		}
		type(currencies, R.id.txtSearch, "CHF");
		idleNow();
		// With the search narrowed to CHF, the first row holds its switch; turning it on succeeds
		// without any alert.
		list.getChildAt(0).findViewById(R.id.currencyOnOffSwitch).performClick();
		assertNull(dialogText());
		assertTrue(manager.isCurrencyInDisplayList("CHF"));

		// EUR at 0.92 instead of the planted 0.5 shows the file was rewritten with the service's
		// rates.
		Map<?, ?> stored = savedRates(started);
		assertEquals(0.92, stored.get("EUR"));
		assertEquals(0.79, stored.get("GBP"));
		// 100 USD plus 46 EUR at 0.92 EUR per USD: 46 / 0.92 = 50, so net worth is 150.
		assertEquals(150.0, manager.calculateNetWorthNew(), 0.001);

		TransferTransactionViewActivity transfer = start(TransferTransactionViewActivity.class,
				new Intent(currencies, TransferTransactionViewActivity.class).putExtra("transactionFromAccount", wallet));
		// The transfer form picks the other account, Euros, as the destination.
		assertEquals("Euros", text(root(transfer), R.id.transactionToAccountButton));
		type(transfer, R.id.transactionAmountTextField, "100");
		done(transfer);
		// 100 USD at 0.92 arrives as 92 EUR.
		assertEquals(92.0, manager.getCurrentDataAccessor().getTransactionsHistoryForAccount(euros).get(0).getAmount(), 0.001);

		server.stop(0);
		// With the service stopped, CHF still converts from the rates already saved.
		assertEquals(0.9, CurrencyConverter.convertCurrency("CHF", "USD", 1.0), 1e-9);
		type(currencies, R.id.txtSearch, "SEK");
		idleNow();
		list.getChildAt(0).findViewById(R.id.currencyOnOffSwitch).performClick();
		// SEK has no saved rate and the service is down, so turning it on shows the download alert
		// and leaves SEK off.
		assertEquals(currencies.getString(R.string.ALERT_CANT_DOWNLOAD_CURRENCY_RATE), dialogText());
		assertFalse(manager.isCurrencyInDisplayList("SEK"));
	}

	/** A quote service that knows only the given symbols, each followed by its rate; it answers others with 404. */
	private static HttpServer quotes(String... symbolsAndRates) throws IOException {
		Map<String, String> known = new HashMap<String, String>();
		// Arguments are read in pairs; an odd count throws ArrayIndexOutOfBoundsException on the
		// last symbol.
		for (int i = 0; i < symbolsAndRates.length; i += 2) known.put(symbolsAndRates[i], symbolsAndRates[i + 1]);
		HttpServer quotes = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		quotes.createContext("/quotes.csv", exchange -> {
			// If the query does not match this pattern, replaceAll returns the whole query, which
			// is then an unknown symbol.
			String symbol = exchange.getRequestURI().getQuery().replaceAll("^s=(.*)&f=sl1d1t1ba&e=\\.csv$", "$1");
			String rate = known.get(symbol);
			// The body is built even for an unknown symbol, with "null" as its rate, but it is
			// sent with a 404 status.
			byte[] body = ("\"" + symbol + "\"," + rate + ",\"1/2/2025\",\"5:00pm\"," + rate + "," + rate).getBytes();
			exchange.sendResponseHeaders(rate == null ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		quotes.start();
		return quotes;
	}

	@Test
	public void aRateIsAskedAsUsdToCurrencyElseAsCurrencyToUsdInvertedAndUsdCountsAsOne() throws IOException {
		// USDUSD=X is offered at 7, yet USD still converts at 1. AAA has only a USD-to-AAA quote
		// (4) and BBB only a BBB-to-USD quote (0.5), which is inverted to 2.
		appAsking(quotes("USDUSD=X", "7", "USDAAA=X", "4", "BBBUSD=X", "0.5"));
		assertEquals(4.0, CurrencyConverter.convertCurrency("AAA", "USD", 1.0), 1e-9);
		assertEquals(2.0, CurrencyConverter.convertCurrency("BBB", "USD", 1.0), 1e-9);
		// 100 USD to AAA is 100 × 1 / 4 = 25.
		assertEquals(25.0, CurrencyConverter.convertCurrency("USD", "AAA", 100.0), 1e-9);
		// 100 AAA to BBB is 100 × 4 / 2 = 200.
		assertEquals(200.0, CurrencyConverter.convertCurrency("AAA", "BBB", 100.0), 1e-9);
		// CCC is unknown to the server and converts to 0.
		assertEquals(0.0, CurrencyConverter.convertCurrency("CCC", "USD", 1.0), 1e-9);
		// Converting a currency to itself returns the amount unchanged.
		assertEquals(3.0, CurrencyConverter.convertCurrency("CCC", "CCC", 3.0), 1e-9);
	}
}
