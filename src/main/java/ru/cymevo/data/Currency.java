/*
 * Currency entity with code, full title, symbol and short title, plus a built-in table of
 * constants for a fixed set of three-letter codes. getDefaultCurrency turns a code into a fresh
 * Currency from that table and falls back to the RUB entry for anything it does not recognise, so
 * a caller always gets a non-null instance with display strings filled.
 */
package ru.cymevo.data;

public class Currency extends Entity {

    public String code;
    public String title;
    public String symbol;
   	public String short_title;
    public Currency() {
        super(EntityType.Currency);
    }
    /**
     * Creates an unsaved currency: id and timestamps keep their zero defaults, since Entity's
     * constructor sets only the type.
     */
    public Currency(String code,String title,String symbol,String short_title) {
        super(EntityType.Currency);

        this.code = code;
        this.title = title;
        this.symbol = symbol;
        this.short_title = short_title;
    }
    /**
     * Each currency below has four constants: the code matched by getDefaultCurrency, a title, a
     * symbol and a short title; symbol and short title can differ, and several short titles are
     * the code itself.
     */
    private static final String RUB_CODE = "RUB";
    private static final String RUB_TITLE = "Российский рубль";
    private static final String RUB_SYMBOL = "₽";
    private static final String RUB_SHORT_TITLE = "руб.";

    private static final String BYN_CODE =  "BYN";
    private static final String BYN_TITLE = "Белорусский рубль";
    private static final String BYN_SYMBOL = "руб";
    /**
     * Built from the symbol plus a dot, so it follows any change to BYN_SYMBOL.
     */
    private static final String BYN_SHORT_TITLE = BYN_SYMBOL + '.';

    private static final String UAH_CODE =       "UAH";
    private static final String UAH_TITLE =       "Украинская гривна";
    private static final String UAH_SYMBOL =      "₴";
    private static final String UAH_SHORT_TITLE = "₴";

    private static final String KZT_CODE =       "KZT";
    private static final String KZT_TITLE =       "Казахстанский тенге";
    private static final String KZT_SYMBOL =      "₸";
    private static final String KZT_SHORT_TITLE = "KZT";

    private static final String AZN_CODE =       "AZN";
    private static final String AZN_TITLE =       "Азербайджанский Манат";
    private static final String AZN_SYMBOL =      "ман";
    private static final String AZN_SHORT_TITLE = "AZN";

    private static final String AMD_CODE =       "AMD";
    private static final String AMD_TITLE =       "Драм, Армения";
    private static final String AMD_SYMBOL =      "AMD";
    private static final String AMD_SHORT_TITLE = "AMD";

    private static final String KGS_CODE =       "KGS";
    private static final String KGS_TITLE =       "Сом, Киргизия";
    /**
     * KGS and UZS share the same symbol, so only the code tells them apart.
     */
    private static final String KGS_SYMBOL =      "лв";
    private static final String KGS_SHORT_TITLE = "KGS";

    private static final String MDL_CODE =       "MDL";
    private static final String MDL_TITLE =       "Молдавский лей";
    private static final String MDL_SYMBOL =      "L";
    private static final String MDL_SHORT_TITLE = "MDL";

    private static final String TJS_CODE =       "TJS";
    private static final String TJS_TITLE =       "Сомони, Таджикистан";
    private static final String TJS_SYMBOL =      "TJS";
    private static final String TJS_SHORT_TITLE = "TJS";

    private static final String UZS_CODE =       "UZS";
    private static final String UZS_TITLE =       "Узбекский сум";
    private static final String UZS_SYMBOL =      "лв";
    private static final String UZS_SHORT_TITLE = "UZS";

    private static final String EEK_CODE =       "EEK";
    private static final String EEK_TITLE =       "\u042d\u0441\u0442\u043e\u0301\u043d\u0441\u043a\u0430\u044f \u043a\u0440\u043e\u0301\u043d\u0430";
    private static final String EEK_SYMBOL =      "EEK";
    private static final String EEK_SHORT_TITLE = "EEK";

    private static final String GEL_CODE =       "GEL";
    private static final String GEL_TITLE =       "Грузинский лари";
    private static final String GEL_SYMBOL =      "ლ";
    private static final String GEL_SHORT_TITLE = "GEL";

    private static final String LVL_CODE =       "LVL";
    private static final String LVL_TITLE =       "Латвийский лат";
    private static final String LVL_SYMBOL =      "Ls";
    private static final String LVL_SHORT_TITLE = "LVL";

    private static final String LTL_CODE =       "LTL";
    private static final String LTL_TITLE =       "Литовский лит";
    private static final String LTL_SYMBOL =      "Lt";
    private static final String LTL_SHORT_TITLE = "LTL";

    private static final String USD_CODE =       "USD";
    private static final String USD_TITLE =       "Доллар США";
    private static final String USD_SYMBOL =      "$";
    private static final String USD_SHORT_TITLE = "$";

    private static final String EUR_CODE =       "EUR";
    private static final String EUR_TITLE =       "Евро";
    private static final String EUR_SYMBOL =      "€";
    private static final String EUR_SHORT_TITLE = "€";

    private static final String CNY_CODE =       "CNY";
    private static final String CNY_TITLE =       "Китайский юань";
    private static final String CNY_SYMBOL =      "¥";
    private static final String CNY_SHORT_TITLE = "CN¥";

    /**
     * Only codes of length 3 are compared, character by character and case-sensitively; the first
     * match returns a new instance carrying the caller's code string. Anything else, including
     * null, "rub" or "RUBX", yields the RUB entry. For "EUR" the result has code "EUR", symbol "€"
     * and short title "€".
     */
    public static Currency getDefaultCurrency(String code) {
        if(null != code) {
            int nLen = code.length();

            if( (3 == nLen) && code.regionMatches(0,RUB_CODE,0,3) )
                return new Currency(code,RUB_TITLE,RUB_SYMBOL,RUB_SHORT_TITLE);
            if( (3 == nLen) && code.regionMatches(0,BYN_CODE,0,3) )
                return new Currency(code,BYN_TITLE,BYN_SYMBOL,BYN_SHORT_TITLE);
            if( (3 == nLen) && code.regionMatches(0,UAH_CODE,0,3) )
                return new Currency(code,UAH_TITLE,UAH_SYMBOL,UAH_SHORT_TITLE);
            if( (3 == nLen) && code.regionMatches(0,KZT_CODE,0,3) )
                return new Currency(code,KZT_TITLE,KZT_SYMBOL,KZT_SHORT_TITLE);
            if( (3 == nLen) && code.regionMatches(0,AZN_CODE,0,3) )
                return new Currency(code,AZN_TITLE,AZN_SYMBOL,AZN_SHORT_TITLE);
            if( (3 == nLen) && code.regionMatches(0,AMD_CODE,0,3) )
                return new Currency(code,AMD_TITLE,AMD_SYMBOL,AMD_SHORT_TITLE);
            if( (3 == nLen) && code.regionMatches(0,KGS_CODE,0,3) )
                return new Currency(code,KGS_TITLE,KGS_SYMBOL,KGS_SHORT_TITLE);
            if( (3 == nLen) && code.regionMatches(0,MDL_CODE,0,3) )
                return new Currency(code,MDL_TITLE,MDL_SYMBOL,MDL_SHORT_TITLE);
            if( (3 == nLen) && code.regionMatches(0,TJS_CODE,0,3) )
                return new Currency(code,TJS_TITLE,TJS_SYMBOL,TJS_SHORT_TITLE);
            if( (3 == nLen) && code.regionMatches(0,UZS_CODE,0,3) )
                return new Currency(code,UZS_TITLE,UZS_SYMBOL,UZS_SHORT_TITLE);
            if( (3 == nLen) && code.regionMatches(0,EEK_CODE,0,3) )
                return new Currency(code,EEK_TITLE,EEK_SYMBOL,EEK_SHORT_TITLE);
            if( (3 == nLen) && code.regionMatches(0,GEL_CODE,0,3) )
                return new Currency(code,GEL_TITLE,GEL_SYMBOL,GEL_SHORT_TITLE);
            if( (3 == nLen) && code.regionMatches(0,LVL_CODE,0,3) )
                return new Currency(code,LVL_TITLE,LVL_SYMBOL,LVL_SHORT_TITLE);
            if( (3 == nLen) && code.regionMatches(0,LTL_CODE,0,3) )
                return new Currency(code,LTL_TITLE,LTL_SYMBOL,LTL_SHORT_TITLE);

            if( (3 == nLen) && code.regionMatches(0,USD_CODE,0,3) )
                return new Currency(code,USD_TITLE,USD_SYMBOL,USD_SHORT_TITLE);

            if( (3 == nLen) && code.regionMatches(0,USD_CODE,0,3) )
                return new Currency(code,USD_TITLE,USD_SYMBOL,USD_SHORT_TITLE);

            if( (3 == nLen) && code.regionMatches(0,EUR_CODE,0,3) )
                return new Currency(code,EUR_TITLE,EUR_SYMBOL,EUR_SHORT_TITLE);

            // CNY is the last code checked; a new currency needs its four constants and another
            // check placed before the fallback.
            if( (3 == nLen) && code.regionMatches(0,CNY_CODE,0,3) )
                return new Currency(code,CNY_TITLE,CNY_SYMBOL,CNY_SHORT_TITLE);

        }
        // The fallback uses RUB_CODE rather than the given code, so an unknown "XYZ" comes back as
        // code "RUB".
        return new Currency(RUB_CODE, RUB_TITLE, RUB_SYMBOL, RUB_SHORT_TITLE);
    }
}
