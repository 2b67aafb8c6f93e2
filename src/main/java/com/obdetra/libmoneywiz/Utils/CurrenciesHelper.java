/*
 * Builds one shared table of currency records and answers lookups against it by ISO code or by
 * locale. The first call to sharedCurrenciesHelper creates the instance. Its constructor fills an
 * ordered list of entries and then indexes that list by code into a map. The static helpers all go
 * through that shared instance, so they need no setup call. Code lookups read the map, while
 * listing and locale matching walk the list in table order, so the order of entries decides which
 * one a locale resolves to when several could match.
 */
package com.obdetra.libmoneywiz.Utils;

import com.obdetra.libmoneywiz.Core.ObdeTraManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CurrenciesHelper {
	
	/**
	 * Created on the first sharedCurrenciesHelper call and reused afterwards; every static method
	 * in this class reads its data from this instance.
	 */
	private static CurrenciesHelper sharedCurrenciesHelper = null;
	/**
	 * Entries in the order the constructor adds them; listing, code export and both
	 * locale-matching passes depend on this order.
	 */
	private ArrayList<Currency> currenciesArray= new ArrayList<Currency>();
    /**
     * Index of the same Currency objects keyed by code, filled only after the list is complete. If
     * two entries shared a code, the later one would win here while the list would keep both.
     */
    private Map<String, Currency> currenciesDictionary;
	
	/**
	 * The first call pays for building the whole table; later calls return the same object, so all
	 * static lookups see one shared list and map.
	 */
	public static CurrenciesHelper sharedCurrenciesHelper() {
		if (sharedCurrenciesHelper == null) {
			sharedCurrenciesHelper = new CurrenciesHelper();
		}
		return sharedCurrenciesHelper;
	}
	
	/**
	 * The constructor is public, so an instance made directly builds its own separate table; the
	 * static methods only read the one held by sharedCurrenciesHelper.
	 */
	public CurrenciesHelper() {

        // Arguments are country, description, code, comma-separated locale IDs, display sign and
        // fraction digits, which is not the order of the fields in Currency. The digits feed
        // fractionDigitsCountForCurrencyCode, and the locale IDs feed the country fallback in
        // currencyForLocale.
        currenciesArray.add(new Currency("Afghanistan", "Afghan afghani", "AFN", "fa_AF,ps_AF,uz_Arab_AF", "Afs", 2));
        currenciesArray.add(new Currency("Albania", "Albanian lek", "ALL", "sq_AL", "Lek", 2));
        currenciesArray.add(new Currency("Algeria", "Algerian dinar", "DZD", "ar_DZ", "دج", 2));
        currenciesArray.add(new Currency("Angola", "Angolan kwanza", "AOA", "", "Kz", 2));
        currenciesArray.add(new Currency("Anguilla", "East Caribbean dollar", "XCD", "", "EC$", 2));
        currenciesArray.add(new Currency("Argentina", "Argentine peso", "ARS", "es_AR", "₳", 2));
        currenciesArray.add(new Currency("Armenia", "Armenian dram", "AMD", "hy_AM", "AMD", 2));
        currenciesArray.add(new Currency("Aruba", "Aruban florin", "AWG", "", "ƒ", 2));
        currenciesArray.add(new Currency("Australia", "Australian dollar", "AUD", "en_AU", "A$", 2));
        // One entry serves many countries through its locale list. Only the last two characters of
        // each ID are compared in the fallback pass, so for example "sv_FI" is what lets a locale
        // with country FI reach this record there.
        currenciesArray.add(new Currency("Austria", "European euro", "EUR", "ca_ES,de_AT,de_BE,de_DE,de_LI,de_LU, el_GR,el_CY,en_BE,en_IE,en_MT,es_ES,et_EE,eu_ES,fi_FI,fr_BE,fr_FR,fr_LU,fr_MC,ga_IE,gl_ES,it_IT,mt_MT,nl_BE,nl_NL,pt_PT,sk_SK,sl_SI,sr_Cyrl_ME,sr_Latn_ME,sv_FI", "€", 2));
        currenciesArray.add(new Currency("Azerbaijan", "Azerbaijani manat", "AZN", "az,az_Cyrl,az_Cyrl_AZ,az_Latn,az_Latn_AZ", "AZN", 2));
        currenciesArray.add(new Currency("Bahamas", "Bahamian dollar", "BSD", "", "B$", 2));
        // A count of 3 means amounts in this currency carry one more decimal place than the
        // default of 2.
        currenciesArray.add(new Currency("Bahrain", "Bahraini dinar", "BHD", "ar_BH", ".د.ب", 3));
        currenciesArray.add(new Currency("Bangladesh", "Bangladeshi taka", "BDT", "bn_BD", "BDT", 2));
        currenciesArray.add(new Currency("Barbados", "Barbadian dollar", "BBD", "", "BBD", 2));
        // A count of 0 means whole units only, with no decimal part.
        currenciesArray.add(new Currency("Belarus", "Belarusian ruble", "BYR", "be_BY","Br", 0));
        currenciesArray.add(new Currency("Belize", "Belize dollar", "BZD", "en_BZ", "BZ$", 2));
        currenciesArray.add(new Currency("Benin", "West African CFA franc", "XOF", "", "CFA", 2));
        currenciesArray.add(new Currency("Bermuda", "Bermudian dollar", "BMD", "", "BD$", 2));
        currenciesArray.add(new Currency("Bhutan", "Bhutanese ngultrum", "BTN", "", "Nu.", 2));
        currenciesArray.add(new Currency("Bolivia", "Bolivian boliviano", "BOB", "es_BO", "Bs", 2));
        currenciesArray.add(new Currency("Bosnia-Herzegovina", "Bosnia and Herzegovina konvertibilna marka", "BAM", "sr_Cyrl_BA,sr_Latn_BA", "KM", 2));
        currenciesArray.add(new Currency("Botswana", "Botswana pula", "BWP", "en_BW", "P", 2));
        currenciesArray.add(new Currency("Brazil", "Brazilian real", "BRL", "pt_BR", "R$", 2));
        currenciesArray.add(new Currency("Brunei", "Brunei dollar", "BND", "ms_BN", "B$", 2));
        currenciesArray.add(new Currency("Bulgaria", "Bulgarian lev", "BGN", "bg_BG", "лв", 2));
        currenciesArray.add(new Currency("Burundi", "Burundi franc", "BIF", "", "FBu", 0));
        currenciesArray.add(new Currency("Cambodia", "Cambodian riel", "KHR", "km_KH", "៛", 2));
        currenciesArray.add(new Currency("Cameroon", "Central African CFA franc", "XAF", "", "XAF", 2));
        currenciesArray.add(new Currency("Canada", "Canadian dollar", "CAD", "en_CA,fr_CA", "C$", 2));
        currenciesArray.add(new Currency("Cape Verde", "Cape Verdean escudo", "CVE", "", "Esc", 2));
        currenciesArray.add(new Currency("Chile", "Chilean peso", "CLP", "es_CL", "CLP", 0));
        currenciesArray.add(new Currency("China", "Chinese renminbi", "CNY", "ii_CN,zh_Hans_CN", "¥", 2));
        currenciesArray.add(new Currency("Colombia", "Colombian peso", "COP", "es_CO", "COP", 2));
        currenciesArray.add(new Currency("Comoros", "Comorian franc", "KMF", "", "CF", 0));
        currenciesArray.add(new Currency("Congo, Democratic Republic", "Congolese franc", "CDF", "", "FC", 2));
        currenciesArray.add(new Currency("Costa Rica", "Costa Rican colon", "CRC", "es_CR", "₡", 2));
        currenciesArray.add(new Currency("Croatia", "Croatian kuna", "HRK", "hr_HR", "kn", 2));
        currenciesArray.add(new Currency("Czech Republic", "Czech koruna", "CZK", "cs_CZ", "Kč", 2));
        currenciesArray.add(new Currency("Cayman Islands", "Cayman Islands dollar", "KYD", "", "CI$", 2));
        currenciesArray.add(new Currency("Denmark", "Danish krone", "DKK", "da_DK,kl_GL", "Dkr", 2));
        currenciesArray.add(new Currency("Djibouti", "Djiboutian franc", "DJF", "so_DJ", "Fdj", 0));
        currenciesArray.add(new Currency("Dominican Republic", "Dominican peso", "DOP", "es_DO", "RD$", 2));
        currenciesArray.add(new Currency("Egypt", "Egyptian pound", "EGP", "ar_EG", "ج.م.", 2));
        currenciesArray.add(new Currency("Ethiopia", "Ethiopian birr", "ETB", "am_ET,om_ET,so_ET,ti_ET", "br", 2));
        currenciesArray.add(new Currency("Falkland Islands", "Falkland Islands pound", "FKP", "", "FK£", 2));
        currenciesArray.add(new Currency("Fiji", "Fijian dollar", "FJD", "", "FJ$", 2));
        currenciesArray.add(new Currency("French Polynesia", "CFP franc", "XPF", "", "F", 2));
        currenciesArray.add(new Currency("Gambia", "Gambian dalasi", "GMD", "", "D", 2));
        currenciesArray.add(new Currency("Georgia", "Georgian lari", "GEL", "ka_GE", "ლ", 2));
        currenciesArray.add(new Currency("Ghana", "Ghanaian cedi", "GHS", "", "₵", 2));
        currenciesArray.add(new Currency("Gibraltar", "Gibraltar pound", "GIP", "", "£", 2));
        currenciesArray.add(new Currency("Guatemala", "Guatemalan quetzal", "GTQ", "es_GT", "Q", 2));
        currenciesArray.add(new Currency("Guinea", "Guinean franc", "GNF", "", "G₣", 0));
        currenciesArray.add(new Currency("Guyana", "Guyanese dollar", "GYD", "", "G$", 2));
        currenciesArray.add(new Currency("Haiti", "Haitian gourde", "HTG", "", "G", 2));
        currenciesArray.add(new Currency("Honduras", "Honduran lempira", "HNL", "es_HN", "L", 2));
        currenciesArray.add(new Currency("Hong Kong", "Hong Kong dollar", "HKD", "en_HK,zh_Hans_HK,zh_Hant_HK", "HK$", 2));
        currenciesArray.add(new Currency("Hungary", "Hungarian forint", "HUF", "hu_HU", "Ft", 2));
        currenciesArray.add(new Currency("Iceland", "Icelandic króna", "ISK", "is_IS", "Íkr", 0));
        currenciesArray.add(new Currency("India", "Indian rupee", "INR", "en_IN,as_IN,bn_IN,gu_IN,hi_IN,kn_IN,kok_IN,ml_IN,mr_IN, ne_IN,or_IN,pa_Guru,pa_Guru_IN,ta_IN,te_IN,ur_IN", "₹", 2));
        currenciesArray.add(new Currency("Indonesia", "Indonesian rupiah", "IDR", "id_ID", "Rp", 2));
        currenciesArray.add(new Currency("International Monetary Fund", "Special Drawing Rights", "XDR", "", "XDR", 2));
        currenciesArray.add(new Currency("Iran", "Iranian rial", "IRR", "fa_IR", "\u0631\u06cc\u0627\u0644sh", 0));
        currenciesArray.add(new Currency("Iraq", "Iraqi dinar", "IQD", "ar_IQ", "ع.د", 3));
        currenciesArray.add(new Currency("Israel", "Israeli new sheqel", "ILS", "he_IL", "₪", 2));
        currenciesArray.add(new Currency("Jamaica", "Jamaican dollar", "JMD", "en_JM", "J$", 2));
        currenciesArray.add(new Currency("Japan", "Japanese yen", "JPY", "ja_JP", "¥", 0));
        currenciesArray.add(new Currency("Jordan", "Jordanian Dinar", "JOD", "ar_JO", "JD", 3));
        currenciesArray.add(new Currency("Kazakhstan", "Kazakhstani tenge", "KZT", "kk_Cyrl_KZ", "KZT", 2));
        currenciesArray.add(new Currency("Kenya", "Kenyan shilling", "KES", "om_KE,so_KE,sw_KE", "KSh", 2));
        currenciesArray.add(new Currency("Korea, North", "North Korean won", "KPW", "", "₩", 2));
        currenciesArray.add(new Currency("Korea, South", "South Korean won", "KRW", "ko_KR", "₩", 0));
        currenciesArray.add(new Currency("Kuwait", "Kuwaiti dinar", "KWD", "ar_KW", "د.ك", 3));
        currenciesArray.add(new Currency("Kyrgyzstan", "Kyrgyzstani som", "KGS", "", "сом", 2));
        currenciesArray.add(new Currency("Laos", "Lao kip", "LAK", "", "₭", 2));
        currenciesArray.add(new Currency("Latvia", "Latvian lats", "LVL", "lv_LV", "s", 2));
        currenciesArray.add(new Currency("Lebanon", "Lebanese lira", "LBP", "ar_LB", "ل.ل", 2));
        currenciesArray.add(new Currency("Lesotho", "Lesotho loti", "LSL", "", "M", 2));
        currenciesArray.add(new Currency("Liberia", "Liberian dollar", "LRD", "", "L$", 2));
        currenciesArray.add(new Currency("Libya", "Libyan dinar", "LYD", "ar_LY", "ل.د", 3));
        currenciesArray.add(new Currency("Lithuania", "Lithuanian litas", "LTL", "lt_LT", "Lt", 2));
        currenciesArray.add(new Currency("Macau", "Macanese pataca", "MOP", "zh_Hans_MO,zh_Hant_MO", "MOP", 2));
        currenciesArray.add(new Currency("Macedonia (Former Yug. Rep.)", "Macedonian denar", "MKD", "mk_MK", "ден", 2));
        currenciesArray.add(new Currency("Madagascar", "Malagasy ariary", "MGA", "", "Ar", 2));
        currenciesArray.add(new Currency("Malawi", "Malawian kwacha", "MWK", "", "MK", 2));
        currenciesArray.add(new Currency("Malaysia", "Malaysian ringgit", "MYR", "ms_MY", "RM", 2));
        currenciesArray.add(new Currency("Maldives", "Maldivian rufiyaa", "MVR", "", "Rf", 2));
        currenciesArray.add(new Currency("Mauritania", "Mauritanian ouguiya", "MRO", "", "UM", 2));
        currenciesArray.add(new Currency("Mauritius", "Mauritian rupee", "MUR", "", "₨", 2));
        currenciesArray.add(new Currency("Mexico", "Mexican peso", "MXN", "es_MX", "M$", 2));
        currenciesArray.add(new Currency("Moldova", "Moldovan leu", "MDL", "", "MDL", 2));
        currenciesArray.add(new Currency("Mongolia", "Mongolian tugrik", "MNT", "", "₮", 2));
        currenciesArray.add(new Currency("Morocco", "Moroccan dirham", "MAD", "ar_MA", "د.م.", 2));
        currenciesArray.add(new Currency("Mozambique", "Mozambican metical", "MZN", "pt_MZ", "MT", 2));
        currenciesArray.add(new Currency("Myanmar", "Myanma kyat", "MMK", "", "K", 2));
        currenciesArray.add(new Currency("Namibia", "Namibian dollar", "NAD", "af_NA,en_NA", "N$", 2));
        currenciesArray.add(new Currency("Nepal", "Nepalese rupee", "NPR", "ne_NP", "N₨", 2));
        currenciesArray.add(new Currency("Netherlands Antilles", "Netherlands Antillean gulden", "ANG", "", "NAƒ", 2));
        currenciesArray.add(new Currency("New Zealand", "New Zealand dollar", "NZD", "en_NZ", "NZ$", 2));
        currenciesArray.add(new Currency("Nicaragua", "Nicaraguan córdoba", "NIO", "es_NI", "C$", 2));
        currenciesArray.add(new Currency("Nigeria", "Nigerian naira", "NGN", "", "₦", 2));
        currenciesArray.add(new Currency("Norway", "Norwegian krone", "NOK", "nb_NO,nn_NO", "kr", 2));
        currenciesArray.add(new Currency("Oman", "Omani rial", "OMR", "ar_OM", "ر.ع.", 3));
        currenciesArray.add(new Currency("Pakistan", "Pakistani rupee", "PKR", "en_PK,pa_Arab_PK,ur_PK", "P₨", 2));
        currenciesArray.add(new Currency("Panama", "Panamanian balboa", "PAB", "es_PA", "B/.", 2));
        currenciesArray.add(new Currency("Papua New Guinea", "Papua New Guinean kina", "PGK", "", "K", 2));
        currenciesArray.add(new Currency("Paraguay", "Paraguayan guarani", "PYG", "es_PY", "₲", 0));
        currenciesArray.add(new Currency("Peru", "Peruvian nuevo sol", "PEN", "es_PE", "S/.", 2));
        currenciesArray.add(new Currency("Philippines", "Philippine peso", "PHP", "en_PH", "₱", 2));
        currenciesArray.add(new Currency("Poland", "Polish zloty", "PLN", "pl_PL", "zł", 2));
        currenciesArray.add(new Currency("Qatar", "Qatari riyal", "QAR", "ar_QA", "ر.ق", 2));
        currenciesArray.add(new Currency("Romania", "Romanian leu", "RON", "ro_RO", "RON", 2));
        currenciesArray.add(new Currency("Russia", "Russian ruble", "RUB", "ru_RU", "руб", 2));
        currenciesArray.add(new Currency("Rwanda", "Rwandan franc", "RWF", "", "R₣", 0));
        currenciesArray.add(new Currency("São Tomé and Príncipe", "São Tomé and Príncipe dobra", "STD", "", "Db", 2));
        currenciesArray.add(new Currency("Saudi Arabia", "Saudi riyal", "SAR", "ar_SA", "ر.س", 2));
        currenciesArray.add(new Currency("Serbia", "Serbian dinar", "RSD", "sr_Cyrl_RS,sr", "дин", 2));
        currenciesArray.add(new Currency("Seychelles", "Seychellois rupee", "SCR", "", "SRe", 2));
        currenciesArray.add(new Currency("Sierra Leone", "Sierra Leonean leone", "SLL", "", "Le", 2));
        currenciesArray.add(new Currency("Singapore", "Singapore dollar", "SGD", "en_SG,zh_Hans_SG", "S$", 2));
        currenciesArray.add(new Currency("Solomon Islands", "Solomon Islands dollar", "SBD", "", "SI$", 2));
        currenciesArray.add(new Currency("Somalia", "Somali shilling", "SOS", "so_SO", "SOS", 2));
        // "en_ZW" is listed under this entry, so in the fallback pass a locale with country ZW
        // resolves to this record, since no earlier entry has an ID ending in ZW.
        currenciesArray.add(new Currency("South Africa", "South African rand", "ZAR", "af_ZA,en_ZA,en_ZW", "R", 2));
        currenciesArray.add(new Currency("Sri Lanka", "Sri Lankan rupee", "LKR", "si_LK", "රු", 2));
        currenciesArray.add(new Currency("St. Helena", "Saint Helena pound", "SHP", "", "LS£", 2));
        currenciesArray.add(new Currency("Sudan", "Sudanese pound", "SDG", "ar_SD", "S£", 2));
        currenciesArray.add(new Currency("Suriname", "Surinamese dollar", "SRD", "", "SRD", 2));
        currenciesArray.add(new Currency("Swaziland", "Swazi lilangeni", "SZL", "", "E", 2));
        currenciesArray.add(new Currency("Sweden", "Swedish krona", "SEK", "sv_SE", "kr", 2));
        currenciesArray.add(new Currency("Switzerland", "Swiss franc", "CHF", "fr_CH,de_CH,it_CH", "S₣", 2));
        currenciesArray.add(new Currency("Syria", "Syrian pound", "SYP", "ar_SY", "LS", 2));
        currenciesArray.add(new Currency("Taiwan", "New Taiwan dollar", "TWD", "zh_Hant_TW", "NT$", 0));
        currenciesArray.add(new Currency("Tajikistan", "Tajikistani somoni", "TJS", "", "TJS", 2));
        currenciesArray.add(new Currency("Tanzania", "Tanzanian shilling", "TZS", "sw_TZ", "TZS", 2));
        currenciesArray.add(new Currency("Thailand", "Thai baht", "THB", "th_TH", "฿", 2));
        currenciesArray.add(new Currency("Trinidad and Tobago", "Trinidad and Tobago dollar", "TTD", "en_TT", "TT$", 2));
        currenciesArray.add(new Currency("Tunisia", "Tunisian dinar", "TND", "ar_TN", "د.ت", 3));
        currenciesArray.add(new Currency("Turkey", "Turkish new lira", "TRY", "tr_TR", "TL", 2));
        currenciesArray.add(new Currency("Turkmenistan", "Turkmen manat", "TMT", "", "m", 2));
        currenciesArray.add(new Currency("Uganda", "Ugandan shilling", "UGX", "", "USh", 2));
        currenciesArray.add(new Currency("Ukraine", "Ukrainian hryvnia", "UAH", "ru_UA,uk_UA", "₴", 2));
        currenciesArray.add(new Currency("United Arab Emirates", "UAE dirham", "AED", "ar_AE", "د.إ", 2));
        currenciesArray.add(new Currency("United Kingdom", "British pound", "GBP", "cy_GB,en_GB,gv_GB,kw_GB", "£", 2));
        currenciesArray.add(new Currency("United States of America", "United States dollar", "USD", "en_MH,en_US,en_VI,es_EC,es_PR,es_SV,es_US,haw_US", "$", 2));
        currenciesArray.add(new Currency("Uruguay", "Uruguayan peso", "UYU", "es_UY", "$U", 2));
        currenciesArray.add(new Currency("Uzbekistan", "Uzbekistani som", "UZS", "uz_Cyrl_UZ,uz_Latn_UZ", "som", 2));
        currenciesArray.add(new Currency("Vanuatu", "Vanuatu vatu", "VUV", "", "VT", 0));
        currenciesArray.add(new Currency("Venezuela", "Venezuelan bolivar", "VEF", "es_VE", "BsF", 2));
        currenciesArray.add(new Currency("Vietnam", "Vietnamese dong", "VND", "vi_VN", "₫", 2));
        currenciesArray.add(new Currency("Western Samoa", "Samoan tala", "WST", "", "WS$", 2));
        currenciesArray.add(new Currency("Yemen", "Yemeni rial", "YER", "ar_YE", "﷼", 2));
        currenciesArray.add(new Currency("Zambia", "Zambian kwacha", "ZMK", "", "ZK", 2));
		
		// The map is built only after every entry is in the list, so each code lookup reaches the
		// same objects the list holds.
		currenciesDictionary = new HashMap<String, Currency>();

        // Each entry is keyed by its code. Because put replaces an existing key, a repeated code
        // would leave only the last such entry reachable by code.
        for (Currency crt : currenciesArray) {
            currenciesDictionary.put(crt.code, crt);
        }
	}
	
	/**
	 * Returns the shared list itself, not a copy. Changes made through it alter what later
	 * listings and locale lookups see, while the code map keeps the entries it was built with.
	 */
	public static ArrayList<Currency> currenciesArray() {
		return sharedCurrenciesHelper().currenciesArray;
	}
	
	/**
	 * Builds a new list on each call, holding codes in table order. The caller may change the
	 * result without touching the shared table.
	 */
	public static ArrayList<String> currenciesCodesArray(){
		ArrayList<String> namesArray = new ArrayList<String>();
		
		for (Currency crt : sharedCurrenciesHelper().currenciesArray) {
			namesArray.add(crt.code);
		}
		
		return namesArray;
	}
	
	/**
	 * Reads the map of the shared instance. Unknown codes fall back to 2, and so does null, since
	 * a HashMap lookup with a null key finds nothing here. For example, "JPY" gives 0, "KWD" gives
	 * 3 and an absent code gives 2.
	 */
	public static int fractionDigitsCountForCurrencyCode(String curCode) {
		final Currency currecy =  sharedCurrenciesHelper().currenciesDictionary.get(curCode);
		return currecy != null ? currecy.fractionDigitsCount : 2;
	}
	
    /**
     * Unlike the static digits lookup, this returns null for an unknown code instead of a default,
     * and it reads the map of whichever instance it is called on.
     */
    public Currency getObjectForKeyFromCurrencyArray(String curCode) {
    	return currenciesDictionary.get(curCode);
    }
	
	/**
	 * Works in two passes over the list in table order. The first matches the currency code the
	 * platform reports for the locale. The second matches the locale's country against the ending
	 * of each stored locale ID. The first hit is returned, or null when neither pass finds one.
	 */
	public static Currency currencyForLocale(Locale locale) {
		ArrayList<Currency> currencies = CurrenciesHelper.sharedCurrenciesHelper().currenciesArray;
		Currency crr = null;
		
		// Default used when the platform lookup below throws for any reason, in which case the
		// first pass searches the table for USD instead.
		String currencyCode = "USD";
		
		// The exception is swallowed on purpose, so a locale the platform cannot map to a currency
		// still gets an answer through the default code.
		try {
			currencyCode = java.util.Currency.getInstance(locale).getCurrencyCode();
		} catch (Exception e) {}
		
		// First pass: the entry whose code equals the platform's code, in table order.
		for (Currency aCurrency : currencies) 
		{
		    if (ObdeTraManager.safeEquals(aCurrency.code, currencyCode)) 
		    {
		        crr = aCurrency;
		        return crr;
		    }    
		}
		
		// Fall back to matching the locale's country against the country suffix of the known locale IDs
		String coutryID = locale.getCountry();
		
		for (Currency currenc : currencies) 
		{
		    // Each entry's locale IDs are stored as one comma-separated string and are split here
		    // before comparison.
		    String [] currencyLocales = StringsHelper.customSplitFromString(currenc.localesID, ",");
		    
		    for (String localeID : currencyLocales) {
		        
		        // The guard keeps the substring below from failing on IDs shorter than two
		        // characters; such IDs are skipped.
		        if (localeID.length() >= 2) {
		            // Takes the last two characters as the country part. For example, "de_AT"
		            // gives "AT", "sr_Latn_ME" gives "ME" and a bare "az" gives "az" itself.
		            String tmpID = localeID.substring(localeID.length() - 2, localeID.length());
		            
		            // The first match in table order wins, so when several entries carry IDs with
		            // the same ending, the earlier entry is returned.
		            if (ObdeTraManager.safeEquals(tmpID, coutryID)) {
		                crr = currenc;
		                return crr;
		            }
		        }
		    }
		}
		
		// Reached only when the platform's code is not in the table and no stored locale ID ends
		// in the locale's country.
		return null;
	}
}
