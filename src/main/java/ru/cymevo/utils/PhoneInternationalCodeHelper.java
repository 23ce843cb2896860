/*
 * Maps two-letter country codes to international dialing numbers and back, and checks phone-number
 * strings against a digits-only format. Every lookup scans one fixed static table of code/number
 * pairs, so the class keeps no changing state and needs no call order. getIac and its fallback
 * overload find a row through getIndex, and getCountryCodes collects every row that shares a
 * number. isPhoneNumberValid uses a precompiled regex and does not touch the table.
 */
package ru.cymevo.utils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

public class PhoneInternationalCodeHelper {
    /**
     * Rows are in alphabetical order of code, but lookups are linear scans, so the order only
     * decides the order of getCountryCodes results. Several codes share a number: CA, PR and US
     * all map to 1, and KZ and RU both map to 7. No row holds 0, which lets getIac use 0 to mean
     * that no row matched.
     */
    private static final IacPair[] m_codes = new IacPair[] {
        new IacPair("AD", 376),
        new IacPair("AE", 971),
        new IacPair("AF", 93),
        new IacPair("AL", 355),
        new IacPair("AM", 374),
        new IacPair("AN", 599),
        new IacPair("AO", 244),
        new IacPair("AQ", 672),
        new IacPair("AR", 54),
        new IacPair("AT", 43),
        new IacPair("AU", 61),
        new IacPair("AW", 297),
        new IacPair("AZ", 994),
        new IacPair("BA", 387),
        new IacPair("BD", 880),
        new IacPair("BE", 32),
        new IacPair("BF", 226),
        new IacPair("BG", 359),
        new IacPair("BH", 973),
        new IacPair("BI", 257),
        new IacPair("BJ", 229),
        new IacPair("BL", 590),
        new IacPair("BN", 673),
        new IacPair("BO", 591),
        new IacPair("BR", 55),
        new IacPair("BT", 975),
        new IacPair("BW", 267),
        new IacPair("BY", 375),
        new IacPair("BZ", 501),
        new IacPair("CA", 1),
        new IacPair("CC", 61),
        new IacPair("CD", 243),
        new IacPair("CF", 236),
        new IacPair("CG", 242),
        new IacPair("CH", 41),
        new IacPair("CI", 225),
        new IacPair("CK", 682),
        new IacPair("CL", 56),
        new IacPair("CM", 237),
        new IacPair("CN", 86),
        new IacPair("CO", 57),
        new IacPair("CR", 506),
        new IacPair("CU", 53),
        new IacPair("CV", 238),
        new IacPair("CX", 61),
        new IacPair("CY", 357),
        new IacPair("CZ", 420),
        new IacPair("DE", 49),
        new IacPair("DJ", 253),
        new IacPair("DK", 45),
        new IacPair("DZ", 213),
        new IacPair("EC", 593),
        new IacPair("EE", 372),
        new IacPair("EG", 20),
        new IacPair("ER", 291),
        new IacPair("ES", 34),
        new IacPair("ET", 251),
        new IacPair("FI", 358),
        new IacPair("FJ", 679),
        new IacPair("FK", 500),
        new IacPair("FM", 691),
        new IacPair("FO", 298),
        new IacPair("FR", 33),
        new IacPair("GA", 241),
        new IacPair("GB", 44),
        new IacPair("GE", 995),
        new IacPair("GH", 233),
        new IacPair("GI", 350),
        new IacPair("GL", 299),
        new IacPair("GM", 220),
        new IacPair("GN", 224),
        new IacPair("GQ", 240),
        new IacPair("GR", 30),
        new IacPair("GT", 502),
        new IacPair("GW", 245),
        new IacPair("GY", 592),
        new IacPair("HK", 852),
        new IacPair("HN", 504),
        new IacPair("HR", 385),
        new IacPair("HT", 509),
        new IacPair("HU", 36),
        new IacPair("ID", 62),
        new IacPair("IE", 353),
        new IacPair("IL", 972),
        new IacPair("IM", 44),
        new IacPair("IN", 91),
        new IacPair("IQ", 964),
        new IacPair("IR", 98),
        new IacPair("IT", 39),
        new IacPair("JO", 962),
        new IacPair("JP", 81),
        new IacPair("KE", 254),
        new IacPair("KG", 996),
        new IacPair("KH", 855),
        new IacPair("KI", 686),
        new IacPair("KM", 269),
        new IacPair("KP", 850),
        new IacPair("KR", 82),
        new IacPair("KW", 965),
        new IacPair("KZ", 7),
        new IacPair("LA", 856),
        new IacPair("LB", 961),
        new IacPair("LI", 423),
        new IacPair("LK", 94),
        new IacPair("LR", 231),
        new IacPair("LS", 266),
        new IacPair("LT", 370),
        new IacPair("LU", 352),
        new IacPair("LV", 371),
        new IacPair("LY", 218),
        new IacPair("MA", 212),
        new IacPair("MC", 377),
        new IacPair("MD", 373),
        new IacPair("ME", 382),
        new IacPair("MG", 261),
        new IacPair("MH", 692),
        new IacPair("MK", 389),
        new IacPair("ML", 223),
        new IacPair("MM", 95),
        new IacPair("MN", 976),
        new IacPair("MO", 853),
        new IacPair("MR", 222),
        new IacPair("MT", 356),
        new IacPair("MU", 230),
        new IacPair("MV", 960),
        new IacPair("MW", 265),
        new IacPair("MX", 52),
        new IacPair("MY", 60),
        new IacPair("MZ", 258),
        new IacPair("NA", 264),
        new IacPair("NC", 687),
        new IacPair("NE", 227),
        new IacPair("NG", 234),
        new IacPair("NI", 505),
        new IacPair("NL", 31),
        new IacPair("NO", 47),
        new IacPair("NP", 977),
        new IacPair("NR", 674),
        new IacPair("NU", 683),
        new IacPair("NZ", 64),
        new IacPair("OM", 968),
        new IacPair("PA", 507),
        new IacPair("PE", 51),
        new IacPair("PF", 689),
        new IacPair("PG", 675),
        new IacPair("PH", 63),
        new IacPair("PK", 92),
        new IacPair("PL", 48),
        new IacPair("PM", 508),
        new IacPair("PN", 870),
        new IacPair("PR", 1),
        new IacPair("PT", 351),
        new IacPair("PW", 680),
        new IacPair("PY", 595),
        new IacPair("QA", 974),
        new IacPair("RO", 40),
        new IacPair("RS", 381),
        new IacPair("RU", 7),
        new IacPair("RW", 250),
        new IacPair("SA", 966),
        new IacPair("SB", 677),
        new IacPair("SC", 248),
        new IacPair("SD", 249),
        new IacPair("SE", 46),
        new IacPair("SG", 65),
        new IacPair("SH", 290),
        new IacPair("SI", 386),
        new IacPair("SK", 421),
        new IacPair("SL", 232),
        new IacPair("SM", 378),
        new IacPair("SN", 221),
        new IacPair("SO", 252),
        new IacPair("SR", 597),
        new IacPair("ST", 239),
        new IacPair("SV", 503),
        new IacPair("SY", 963),
        new IacPair("SZ", 268),
        new IacPair("TD", 235),
        new IacPair("TG", 228),
        new IacPair("TH", 66),
        new IacPair("TJ", 992),
        new IacPair("TK", 690),
        new IacPair("TL", 670),
        new IacPair("TM", 993),
        new IacPair("TN", 216),
        new IacPair("TO", 676),
        new IacPair("TR", 90),
        new IacPair("TV", 688),
        new IacPair("TW", 886),
        new IacPair("TZ", 255),
        new IacPair("UA", 380),
        new IacPair("UG", 256),
        new IacPair("US", 1),
        new IacPair("UY", 598),
        new IacPair("UZ", 998),
        new IacPair("VA", 39),
        new IacPair("VE", 58),
        new IacPair("VN", 84),
        new IacPair("VU", 678),
        new IacPair("WF", 681),
        new IacPair("WS", 685),
        new IacPair("YE", 967),
        new IacPair("YT", 262),
        new IacPair("ZA", 27),
        new IacPair("ZM", 260),
        new IacPair("ZW", 263)
    };

    /**
     * The whole string must match: an optional leading plus, then 10 to 13 digits and nothing
     * else. "+79991234567" (11 digits) passes, "8 999 123 45 67" fails because of the spaces, and
     * "123456789" fails with only 9 digits.
     */
    private static Pattern PHONE_PATTERN = Pattern.compile("^[+]?[0-9]{10,13}$");

    /**
     * Returns the dialing number for a country code in any letter case, or 0 when no row matches.
     * For example "ru" gives 7 and "XX" gives 0. A null argument throws NullPointerException from
     * getIndex.
     */
    public static int getIac(String countryCode) {
        int index = getIndex(countryCode);
        if (index == -1) return 0;
        return getIacAt(index);
    }

    /**
     * Falls back to the second code only when the first yields 0. ("XX", "RU") gives 7, and if
     * both codes are unknown the result is still 0.
     */
    public static int getIac(String countryCode, String default_countryCode) {
        int iac = getIac(countryCode);
        if (iac == 0) return getIac(default_countryCode);
        return iac;
    }

    private static int getIacAt(int index) {
        return m_codes[index].iac;
    }

    /**
     * Returns a new list of every code whose number equals iac, in table order. getCountryCodes(1)
     * gives [CA, PR, US]. A number not in the table gives an empty list rather than null.
     */
    public static ArrayList<String> getCountryCodes(int iac) {
        ArrayList<String> countryCodes = new ArrayList<String>();
        getCountryCode(iac, countryCodes);
        return countryCodes;
    }

    /**
     * A null argument throws NullPointerException from the matcher. Only characters and length are
     * checked, not whether the number's prefix belongs to any row of the table.
     */
    public static boolean isPhoneNumberValid(String phone_number) {
        return PHONE_PATTERN.matcher(phone_number).matches();
    }

    /**
     * Clears out before filling it, so anything the caller put there is lost. The loop runs over
     * the whole table because one number can belong to several codes.
     */
    private static void getCountryCode(int iac, ArrayList<String> out) {
        out.clear();
        for(int i = 0, l = m_codes.length; i < l; i++) {
            if (m_codes[i].iac != iac) continue;
            out.add(getCountryCodeAt(i));
        }
    }

    private static String getCountryCodeAt(int index) {
        return m_codes[index].code;
    }

    private static int getIndex(String countryCode) {
        // Matching ignores case: "ru" is uppercased to "RU" before comparing. The default locale
        // is not used; the conversion is locale-neutral.
        countryCode = countryCode.toUpperCase(Locale.ROOT);
        // Returns the index of the first row whose code equals the uppercased input, or -1 when
        // none does. Input with extra characters, such as " RU" or "RUS", never matches.
        for(int i=0; i < m_codes.length; i++) {
            if (m_codes[i].code.equals(countryCode)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * One table row: a two-letter country code and its dialing number. Both fields are written
     * only by the constructor.
     */
    private static class IacPair {
        String code;
        int iac;

        IacPair(String code, int iac) {
            this.code = code;
            this.iac = iac;
        }
    }
}
