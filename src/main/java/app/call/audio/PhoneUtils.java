/*
 * Builds, once at class load, a table of dial codes paired with localised country names. From it,
 * it derives a sorted list of dial codes, a sorted list of labels of the form name, three spaces,
 * code, and a map from each label back to its code. getCountryNames hands out the labels,
 * getCountryCode maps a chosen label back to its code, and getCountryName builds the same label
 * from a code. splitNumber strips a leading plus and a 00 prefix, then uses getLongestPrefixMatch
 * to find the longest leading run that is a known dial code, and returns it with the remaining
 * characters. All state is static and is filled by the static block before any method can run.
 */
package app.call.audio;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import app.res.ids.StringResourceIds;

public class PhoneUtils {

    /**
     * Log tag, the fully qualified class name, used by every debug message in this class.
     */
    private static final String TAG = PhoneUtils.class.getName();
    /**
     * Fetched during class initialisation. Static initialisers run in textual order, so this field
     * must stay above the static block, which calls getString on it for every country name.
     */
    private static final Localisation localisation = Localisation.getInstance();

    /**
     * component[0] is the dial code
     * component[1] is the localised country name
     */
    private static ArrayList<String[]> countryCodes = new ArrayList<>();

    /**
     * A map of "Country Name   +dial_code" to dial_code
     */
    private static Map<String, String> labelToCode = new Hashtable<>();

    /**
     * A list of "Country Name   +dial_code", starting with an empty entry
     */
    private static List<String> countryLabels = new ArrayList<>();

    /**
     * A list of dial codes (all are prefixed with +), starting with an empty entry
     */
    private static List<String> dialCodes = new ArrayList<>();

    static {
        // The order of this table matters: getCountryName returns the first entry whose code
        // matches. Where several countries share a code, the earlier one wins. Names are looked up
        // once, while the class loads, so these strings keep whatever getString returned at that
        // moment.
        countryCodes.add(new String[]{"+213", localisation.getString(StringResourceIds.application_universal_country_Algeria)});
        countryCodes.add(new String[]{"+376", localisation.getString(StringResourceIds.application_universal_country_Andorra)});
        countryCodes.add(new String[]{"+244", localisation.getString(StringResourceIds.application_universal_country_Angola)});
        // +1264 shares its leading digit with +1. getLongestPrefixMatch tries longer prefixes
        // first, so a number beginning 1264 resolves to +1264 rather than +1.
        countryCodes.add(new String[]{"+1264", localisation.getString(StringResourceIds.application_universal_country_Anguilla)});
        countryCodes.add(new String[]{"+1268", localisation.getString(StringResourceIds.application_universal_country_AntiguaBarbuda)});
        countryCodes.add(new String[]{"+54", localisation.getString(StringResourceIds.application_universal_country_Argentina)});
        countryCodes.add(new String[]{"+374", localisation.getString(StringResourceIds.application_universal_country_Armenia)});
        countryCodes.add(new String[]{"+297", localisation.getString(StringResourceIds.application_universal_country_Aruba)});
        countryCodes.add(new String[]{"+61", localisation.getString(StringResourceIds.application_universal_country_Australia)});
        countryCodes.add(new String[]{"+43", localisation.getString(StringResourceIds.application_universal_country_Austria)});
        countryCodes.add(new String[]{"+994", localisation.getString(StringResourceIds.application_universal_country_Azerbaijan)});

        countryCodes.add(new String[]{"+1242", localisation.getString(StringResourceIds.application_universal_country_Bahamas)});
        countryCodes.add(new String[]{"+973", localisation.getString(StringResourceIds.application_universal_country_Bahrain)});
        countryCodes.add(new String[]{"+880", localisation.getString(StringResourceIds.application_universal_country_Bangladesh)});
        countryCodes.add(new String[]{"+1246", localisation.getString(StringResourceIds.application_universal_country_Barbados)});
        countryCodes.add(new String[]{"+375", localisation.getString(StringResourceIds.application_universal_country_Belarus)});
        countryCodes.add(new String[]{"+32", localisation.getString(StringResourceIds.application_universal_country_Belgium)});
        countryCodes.add(new String[]{"+501", localisation.getString(StringResourceIds.application_universal_country_Belize)});
        countryCodes.add(new String[]{"+229", localisation.getString(StringResourceIds.application_universal_country_Benin)});
        countryCodes.add(new String[]{"+1441", localisation.getString(StringResourceIds.application_universal_country_Bermuda)});
        countryCodes.add(new String[]{"+975", localisation.getString(StringResourceIds.application_universal_country_Bhutan)});
        countryCodes.add(new String[]{"+591", localisation.getString(StringResourceIds.application_universal_country_Bolivia)});
        countryCodes.add(new String[]{"+387", localisation.getString(StringResourceIds.application_universal_country_BosniaHerzegovina)});
        countryCodes.add(new String[]{"+267", localisation.getString(StringResourceIds.application_universal_country_Botswana)});
        countryCodes.add(new String[]{"+55", localisation.getString(StringResourceIds.application_universal_country_Brazil)});
        countryCodes.add(new String[]{"+673", localisation.getString(StringResourceIds.application_universal_country_Brunei)});
        countryCodes.add(new String[]{"+359", localisation.getString(StringResourceIds.application_universal_country_Bulgaria)});
        countryCodes.add(new String[]{"+226", localisation.getString(StringResourceIds.application_universal_country_BurkinaFaso)});
        countryCodes.add(new String[]{"+257", localisation.getString(StringResourceIds.application_universal_country_Burundi)});

        countryCodes.add(new String[]{"+855", localisation.getString(StringResourceIds.application_universal_country_Cambodia)});
        countryCodes.add(new String[]{"+237", localisation.getString(StringResourceIds.application_universal_country_Cameroon)});
        // First of the +1 entries in table order, so the loop in getCountryName would pick it for
        // +1. That method returns the USA label for +1 before it reaches the loop.
        countryCodes.add(new String[]{"+1", localisation.getString(StringResourceIds.application_universal_country_Canada)});
        countryCodes.add(new String[]{"+238", localisation.getString(StringResourceIds.application_universal_country_CapeVerdeIslands)});
        countryCodes.add(new String[]{"+1345", localisation.getString(StringResourceIds.application_universal_country_CaymanIslands)});
        countryCodes.add(new String[]{"+236", localisation.getString(StringResourceIds.application_universal_country_CentralAfricanRepublic)});
        countryCodes.add(new String[]{"+56", localisation.getString(StringResourceIds.application_universal_country_Chile)});
        countryCodes.add(new String[]{"+86", localisation.getString(StringResourceIds.application_universal_country_China)});
        countryCodes.add(new String[]{"+57", localisation.getString(StringResourceIds.application_universal_country_Colombia)});
        countryCodes.add(new String[]{"+269", localisation.getString(StringResourceIds.application_universal_country_Comoros)});
        countryCodes.add(new String[]{"+242", localisation.getString(StringResourceIds.application_universal_country_Congo)});
        countryCodes.add(new String[]{"+682", localisation.getString(StringResourceIds.application_universal_country_CookIslands)});
        countryCodes.add(new String[]{"+506", localisation.getString(StringResourceIds.application_universal_country_CostaRica)});
        countryCodes.add(new String[]{"+385", localisation.getString(StringResourceIds.application_universal_country_Croatia)});
        countryCodes.add(new String[]{"+53", localisation.getString(StringResourceIds.application_universal_country_Cuba)});
        // +90 appears here and again for Turkey further down. getCountryName returns this earlier
        // entry for +90, and the loop in the static block adds the code to dialCodes only once.
        countryCodes.add(new String[]{"+90", localisation.getString(StringResourceIds.application_universal_country_CyprusNorth)});
        countryCodes.add(new String[]{"+357", localisation.getString(StringResourceIds.application_universal_country_CyprusSouth)});
        countryCodes.add(new String[]{"+420", localisation.getString(StringResourceIds.application_universal_country_CzechRepublic)});
        countryCodes.add(new String[]{"+45", localisation.getString(StringResourceIds.application_universal_country_Denmark)});
        countryCodes.add(new String[]{"+253", localisation.getString(StringResourceIds.application_universal_country_Djibouti)});
        // Shares +1809 with the next entry, and getCountryName with +1809 returns this one because
        // it comes first.
        countryCodes.add(new String[]{"+1809", localisation.getString(StringResourceIds.application_universal_country_Dominica)});
        countryCodes.add(new String[]{"+1809", localisation.getString(StringResourceIds.application_universal_country_DominicanRepublic)});
        countryCodes.add(new String[]{"+593", localisation.getString(StringResourceIds.application_universal_country_Ecuador)});
        countryCodes.add(new String[]{"+20", localisation.getString(StringResourceIds.application_universal_country_Egypt)});
        countryCodes.add(new String[]{"+503", localisation.getString(StringResourceIds.application_universal_country_ElSalvador)});
        countryCodes.add(new String[]{"+240", localisation.getString(StringResourceIds.application_universal_country_EquatorialGuinea)});
        countryCodes.add(new String[]{"+291", localisation.getString(StringResourceIds.application_universal_country_Eritrea)});
        countryCodes.add(new String[]{"+372", localisation.getString(StringResourceIds.application_universal_country_Estonia)});
        countryCodes.add(new String[]{"+251", localisation.getString(StringResourceIds.application_universal_country_Ethiopia)});
        countryCodes.add(new String[]{"+500", localisation.getString(StringResourceIds.application_universal_country_FalklandIslands)});
        countryCodes.add(new String[]{"+298", localisation.getString(StringResourceIds.application_universal_country_FaroeIslands)});
        countryCodes.add(new String[]{"+679", localisation.getString(StringResourceIds.application_universal_country_Fiji)});
        countryCodes.add(new String[]{"+358", localisation.getString(StringResourceIds.application_universal_country_Finland)});
        countryCodes.add(new String[]{"+33", localisation.getString(StringResourceIds.application_universal_country_France)});
        countryCodes.add(new String[]{"+594", localisation.getString(StringResourceIds.application_universal_country_FrenchGuiana)});
        countryCodes.add(new String[]{"+689", localisation.getString(StringResourceIds.application_universal_country_FrenchPolynesia)});
        countryCodes.add(new String[]{"+241", localisation.getString(StringResourceIds.application_universal_country_Gabon)});
        countryCodes.add(new String[]{"+220", localisation.getString(StringResourceIds.application_universal_country_Gambia)});
        countryCodes.add(new String[]{"+995", localisation.getString(StringResourceIds.application_universal_country_Georgia)});
        countryCodes.add(new String[]{"+49", localisation.getString(StringResourceIds.application_universal_country_Germany)});
        countryCodes.add(new String[]{"+233", localisation.getString(StringResourceIds.application_universal_country_Ghana)});
        countryCodes.add(new String[]{"+350", localisation.getString(StringResourceIds.application_universal_country_Gibraltar)});
        countryCodes.add(new String[]{"+30", localisation.getString(StringResourceIds.application_universal_country_Greece)});
        countryCodes.add(new String[]{"+299", localisation.getString(StringResourceIds.application_universal_country_Greenland)});
        countryCodes.add(new String[]{"+1473", localisation.getString(StringResourceIds.application_universal_country_Grenada)});
        countryCodes.add(new String[]{"+590", localisation.getString(StringResourceIds.application_universal_country_Guadeloupe)});
        countryCodes.add(new String[]{"+671", localisation.getString(StringResourceIds.application_universal_country_Guam)});
        countryCodes.add(new String[]{"+502", localisation.getString(StringResourceIds.application_universal_country_Guatemala)});
        countryCodes.add(new String[]{"+224", localisation.getString(StringResourceIds.application_universal_country_Guinea)});
        countryCodes.add(new String[]{"+245", localisation.getString(StringResourceIds.application_universal_country_GuineaBissau)});
        countryCodes.add(new String[]{"+592", localisation.getString(StringResourceIds.application_universal_country_Guyana)});

        countryCodes.add(new String[]{"+509", localisation.getString(StringResourceIds.application_universal_country_Haiti)});
        countryCodes.add(new String[]{"+504", localisation.getString(StringResourceIds.application_universal_country_Honduras)});
        countryCodes.add(new String[]{"+852", localisation.getString(StringResourceIds.application_universal_country_HongKong)});
        countryCodes.add(new String[]{"+36", localisation.getString(StringResourceIds.application_universal_country_Hungary)});

        countryCodes.add(new String[]{"+354", localisation.getString(StringResourceIds.application_universal_country_Iceland)});
        countryCodes.add(new String[]{"+91", localisation.getString(StringResourceIds.application_universal_country_India)});
        countryCodes.add(new String[]{"+62", localisation.getString(StringResourceIds.application_universal_country_Indonesia)});
        countryCodes.add(new String[]{"+964", localisation.getString(StringResourceIds.application_universal_country_Iraq)});
        countryCodes.add(new String[]{"+98", localisation.getString(StringResourceIds.application_universal_country_Iran)});
        countryCodes.add(new String[]{"+353", localisation.getString(StringResourceIds.application_universal_country_Ireland)});
        countryCodes.add(new String[]{"+972", localisation.getString(StringResourceIds.application_universal_country_Israel)});
        countryCodes.add(new String[]{"+39", localisation.getString(StringResourceIds.application_universal_country_Italy)});
        countryCodes.add(new String[]{"+1876", localisation.getString(StringResourceIds.application_universal_country_Jamaica)});
        countryCodes.add(new String[]{"+81", localisation.getString(StringResourceIds.application_universal_country_Japan)});
        countryCodes.add(new String[]{"+962", localisation.getString(StringResourceIds.application_universal_country_Jordan)});
        // +7 also appears for Russia further down, and getCountryName with +7 returns this entry
        // because it is earlier in the table.
        countryCodes.add(new String[]{"+7", localisation.getString(StringResourceIds.application_universal_country_Kazakhstan)});
        countryCodes.add(new String[]{"+254", localisation.getString(StringResourceIds.application_universal_country_Kenya)});
        countryCodes.add(new String[]{"+686", localisation.getString(StringResourceIds.application_universal_country_Kiribati)});
        countryCodes.add(new String[]{"+850", localisation.getString(StringResourceIds.application_universal_country_KoreaNorth)});
        countryCodes.add(new String[]{"+82", localisation.getString(StringResourceIds.application_universal_country_KoreaSouth)});
        countryCodes.add(new String[]{"+965", localisation.getString(StringResourceIds.application_universal_country_Kuwait)});
        countryCodes.add(new String[]{"+996", localisation.getString(StringResourceIds.application_universal_country_Kyrgyzstan)});

        countryCodes.add(new String[]{"+856", localisation.getString(StringResourceIds.application_universal_country_Laos)});
        countryCodes.add(new String[]{"+371", localisation.getString(StringResourceIds.application_universal_country_Latvia)});
        countryCodes.add(new String[]{"+961", localisation.getString(StringResourceIds.application_universal_country_Lebanon)});
        countryCodes.add(new String[]{"+266", localisation.getString(StringResourceIds.application_universal_country_Lesotho)});
        countryCodes.add(new String[]{"+231", localisation.getString(StringResourceIds.application_universal_country_Liberia)});
        countryCodes.add(new String[]{"+218", localisation.getString(StringResourceIds.application_universal_country_Libya)});
        countryCodes.add(new String[]{"+423", localisation.getString(StringResourceIds.application_universal_country_Liechtenstein)});
        countryCodes.add(new String[]{"+370", localisation.getString(StringResourceIds.application_universal_country_Lithuania)});
        countryCodes.add(new String[]{"+352", localisation.getString(StringResourceIds.application_universal_country_Luxembourg)});

        countryCodes.add(new String[]{"+853", localisation.getString(StringResourceIds.application_universal_country_Macao)});
        countryCodes.add(new String[]{"+389", localisation.getString(StringResourceIds.application_universal_country_Macedonia)});
        countryCodes.add(new String[]{"+261", localisation.getString(StringResourceIds.application_universal_country_Madagascar)});
        countryCodes.add(new String[]{"+265", localisation.getString(StringResourceIds.application_universal_country_Malawi)});
        countryCodes.add(new String[]{"+60", localisation.getString(StringResourceIds.application_universal_country_Malaysia)});
        countryCodes.add(new String[]{"+960", localisation.getString(StringResourceIds.application_universal_country_Maldives)});
        countryCodes.add(new String[]{"+223", localisation.getString(StringResourceIds.application_universal_country_Mali)});
        countryCodes.add(new String[]{"+356", localisation.getString(StringResourceIds.application_universal_country_Malta)});
        countryCodes.add(new String[]{"+692", localisation.getString(StringResourceIds.application_universal_country_MarshallIslands)});
        countryCodes.add(new String[]{"+596", localisation.getString(StringResourceIds.application_universal_country_Martinique)});
        countryCodes.add(new String[]{"+222", localisation.getString(StringResourceIds.application_universal_country_Mauritania)});
        // +269 is also used by Comoros above, which getCountryName returns for that code since it
        // comes first.
        countryCodes.add(new String[]{"+269", localisation.getString(StringResourceIds.application_universal_country_Mayotte)});
        countryCodes.add(new String[]{"+52", localisation.getString(StringResourceIds.application_universal_country_Mexico)});
        countryCodes.add(new String[]{"+691", localisation.getString(StringResourceIds.application_universal_country_Micronesia)});
        countryCodes.add(new String[]{"+373", localisation.getString(StringResourceIds.application_universal_country_Moldova)});
        countryCodes.add(new String[]{"+377", localisation.getString(StringResourceIds.application_universal_country_Monaco)});
        countryCodes.add(new String[]{"+976", localisation.getString(StringResourceIds.application_universal_country_Mongolia)});
        countryCodes.add(new String[]{"+1664", localisation.getString(StringResourceIds.application_universal_country_Montserrat)});
        countryCodes.add(new String[]{"+212", localisation.getString(StringResourceIds.application_universal_country_Morocco)});
        countryCodes.add(new String[]{"+258", localisation.getString(StringResourceIds.application_universal_country_Mozambique)});
        countryCodes.add(new String[]{"+95", localisation.getString(StringResourceIds.application_universal_country_Myanmar)});

        countryCodes.add(new String[]{"+264", localisation.getString(StringResourceIds.application_universal_country_Namibia)});
        countryCodes.add(new String[]{"+674", localisation.getString(StringResourceIds.application_universal_country_Nauru)});
        countryCodes.add(new String[]{"+977", localisation.getString(StringResourceIds.application_universal_country_Nepal)});
        countryCodes.add(new String[]{"+31", localisation.getString(StringResourceIds.application_universal_country_Netherlands)});
        countryCodes.add(new String[]{"+687", localisation.getString(StringResourceIds.application_universal_country_NewCaledonia)});
        countryCodes.add(new String[]{"+64", localisation.getString(StringResourceIds.application_universal_country_NewZealand)});
        countryCodes.add(new String[]{"+227", localisation.getString(StringResourceIds.application_universal_country_Niger)});
        countryCodes.add(new String[]{"+234", localisation.getString(StringResourceIds.application_universal_country_Nigeria)});
        countryCodes.add(new String[]{"+683", localisation.getString(StringResourceIds.application_universal_country_Niue)});
        countryCodes.add(new String[]{"+672", localisation.getString(StringResourceIds.application_universal_country_NorfolkIslands)});
        countryCodes.add(new String[]{"+670", localisation.getString(StringResourceIds.application_universal_country_NorthernMarianas)});
        countryCodes.add(new String[]{"+47", localisation.getString(StringResourceIds.application_universal_country_Norway)});
        countryCodes.add(new String[]{"+968", localisation.getString(StringResourceIds.application_universal_country_Oman)});
        countryCodes.add(new String[]{"+92", localisation.getString(StringResourceIds.application_universal_country_Pakistan)});
        countryCodes.add(new String[]{"+680", localisation.getString(StringResourceIds.application_universal_country_Palau)});
        countryCodes.add(new String[]{"+507", localisation.getString(StringResourceIds.application_universal_country_Panama)});
        countryCodes.add(new String[]{"+675", localisation.getString(StringResourceIds.application_universal_country_PapuaNewGuinea)});
        countryCodes.add(new String[]{"+595", localisation.getString(StringResourceIds.application_universal_country_Paraguay)});
        countryCodes.add(new String[]{"+51", localisation.getString(StringResourceIds.application_universal_country_Peru)});
        countryCodes.add(new String[]{"+63", localisation.getString(StringResourceIds.application_universal_country_Philippines)});
        countryCodes.add(new String[]{"+48", localisation.getString(StringResourceIds.application_universal_country_Poland)});
        countryCodes.add(new String[]{"+351", localisation.getString(StringResourceIds.application_universal_country_Portugal)});
        countryCodes.add(new String[]{"+1787", localisation.getString(StringResourceIds.application_universal_country_PuertoRico)});
        countryCodes.add(new String[]{"+974", localisation.getString(StringResourceIds.application_universal_country_Qatar)});
        countryCodes.add(new String[]{"+262", localisation.getString(StringResourceIds.application_universal_country_Reunion)});

        countryCodes.add(new String[]{"+40", localisation.getString(StringResourceIds.application_universal_country_Romania)});
        countryCodes.add(new String[]{"+7", localisation.getString(StringResourceIds.application_universal_country_Russia)});
        countryCodes.add(new String[]{"+250", localisation.getString(StringResourceIds.application_universal_country_Rwanda)});

        countryCodes.add(new String[]{"+378", localisation.getString(StringResourceIds.application_universal_country_SanMarino)});
        countryCodes.add(new String[]{"+239", localisation.getString(StringResourceIds.application_universal_country_SaoTomePrincipe)});
        countryCodes.add(new String[]{"+966", localisation.getString(StringResourceIds.application_universal_country_SaudiArabia)});
        countryCodes.add(new String[]{"+221", localisation.getString(StringResourceIds.application_universal_country_Senegal)});
        countryCodes.add(new String[]{"+381", localisation.getString(StringResourceIds.application_universal_country_Serbia)});
        countryCodes.add(new String[]{"+248", localisation.getString(StringResourceIds.application_universal_country_Seychelles)});
        countryCodes.add(new String[]{"+232", localisation.getString(StringResourceIds.application_universal_country_SierraLeone)});
        countryCodes.add(new String[]{"+65", localisation.getString(StringResourceIds.application_universal_country_Singapore)});
        countryCodes.add(new String[]{"+421", localisation.getString(StringResourceIds.application_universal_country_SlovakRepublic)});
        countryCodes.add(new String[]{"+386", localisation.getString(StringResourceIds.application_universal_country_Slovenia)});
        countryCodes.add(new String[]{"+677", localisation.getString(StringResourceIds.application_universal_country_SolomonIslands)});
        countryCodes.add(new String[]{"+252", localisation.getString(StringResourceIds.application_universal_country_Somalia)});
        countryCodes.add(new String[]{"+27", localisation.getString(StringResourceIds.application_universal_country_SouthAfrica)});
        countryCodes.add(new String[]{"+34", localisation.getString(StringResourceIds.application_universal_country_Spain)});
        countryCodes.add(new String[]{"+94", localisation.getString(StringResourceIds.application_universal_country_SriLanka)});
        countryCodes.add(new String[]{"+290", localisation.getString(StringResourceIds.application_universal_country_StHelena)});
        countryCodes.add(new String[]{"+1869", localisation.getString(StringResourceIds.application_universal_country_StKitts)});
        countryCodes.add(new String[]{"+1758", localisation.getString(StringResourceIds.application_universal_country_StLucia)});
        countryCodes.add(new String[]{"+597", localisation.getString(StringResourceIds.application_universal_country_Suriname)});
        countryCodes.add(new String[]{"+249", localisation.getString(StringResourceIds.application_universal_country_Sudan)});
        countryCodes.add(new String[]{"+268", localisation.getString(StringResourceIds.application_universal_country_Swaziland)});
        countryCodes.add(new String[]{"+46", localisation.getString(StringResourceIds.application_universal_country_Sweden)});
        countryCodes.add(new String[]{"+41", localisation.getString(StringResourceIds.application_universal_country_Switzerland)});
        countryCodes.add(new String[]{"+963", localisation.getString(StringResourceIds.application_universal_country_Syria)});

        countryCodes.add(new String[]{"+886", localisation.getString(StringResourceIds.application_universal_country_Taiwan)});
        countryCodes.add(new String[]{"+992", localisation.getString(StringResourceIds.application_universal_country_Tajikistan)});
        countryCodes.add(new String[]{"+66", localisation.getString(StringResourceIds.application_universal_country_Thailand)});
        countryCodes.add(new String[]{"+228", localisation.getString(StringResourceIds.application_universal_country_Togo)});
        countryCodes.add(new String[]{"+676", localisation.getString(StringResourceIds.application_universal_country_Tonga)});
        countryCodes.add(new String[]{"+1868", localisation.getString(StringResourceIds.application_universal_country_TrinidadTobago)});
        countryCodes.add(new String[]{"+216", localisation.getString(StringResourceIds.application_universal_country_Tunisia)});
        countryCodes.add(new String[]{"+90", localisation.getString(StringResourceIds.application_universal_country_Turkey)});
        countryCodes.add(new String[]{"+993", localisation.getString(StringResourceIds.application_universal_country_Turkmenistan)});
        countryCodes.add(new String[]{"+1649", localisation.getString(StringResourceIds.application_universal_country_TurksCaicosIslands)});
        countryCodes.add(new String[]{"+688", localisation.getString(StringResourceIds.application_universal_country_Tuvalu)});

        countryCodes.add(new String[]{"+256", localisation.getString(StringResourceIds.application_universal_country_Uganda)});
        countryCodes.add(new String[]{"+44", localisation.getString(StringResourceIds.application_universal_country_UK)});
        countryCodes.add(new String[]{"+380", localisation.getString(StringResourceIds.application_universal_country_Ukraine)});
        countryCodes.add(new String[]{"+971", localisation.getString(StringResourceIds.application_universal_country_UnitedArabEmirates)});
        countryCodes.add(new String[]{"+598", localisation.getString(StringResourceIds.application_universal_country_Uruguay)});
        // One of the +1 entries. The +1 case in getCountryName builds its label from this same
        // resource id, looked up again at call time.
        countryCodes.add(new String[]{"+1", localisation.getString(StringResourceIds.application_universal_country_USA)});
        countryCodes.add(new String[]{"+998", localisation.getString(StringResourceIds.application_universal_country_Uzbekistan)});

        countryCodes.add(new String[]{"+678", localisation.getString(StringResourceIds.application_universal_country_Vanuatu)});
        countryCodes.add(new String[]{"+379", localisation.getString(StringResourceIds.application_universal_country_VaticanCity)});
        countryCodes.add(new String[]{"+58", localisation.getString(StringResourceIds.application_universal_country_Venezuela)});
        countryCodes.add(new String[]{"+84", localisation.getString(StringResourceIds.application_universal_country_Vietnam)});
        // Both Virgin Islands entries carry +1, so getCountryName never returns them: its +1 case
        // returns the USA label before the table is searched.
        countryCodes.add(new String[]{"+1", localisation.getString(StringResourceIds.application_universal_country_VirginIslandsBritish)});
        countryCodes.add(new String[]{"+1", localisation.getString(StringResourceIds.application_universal_country_VirginIslandsUS)});
        countryCodes.add(new String[]{"+681", localisation.getString(StringResourceIds.application_universal_country_WallisFutuna)});
        countryCodes.add(new String[]{"+969", localisation.getString(StringResourceIds.application_universal_country_Yemen)});
        countryCodes.add(new String[]{"+967", localisation.getString(StringResourceIds.application_universal_country_NorthYemen)});

        countryCodes.add(new String[]{"+260", localisation.getString(StringResourceIds.application_universal_country_Zambia)});
        countryCodes.add(new String[]{"+263", localisation.getString(StringResourceIds.application_universal_country_Zimbabwe)});

        // Seeding both lists with an empty entry before sorting keeps that entry at index 0,
        // because the empty string sorts before every non-empty string. Callers of getCountryNames
        // therefore see a blank first choice. In dialCodes the blank is never matched, because
        // every candidate built by getLongestPrefixMatch starts with a plus.
        dialCodes.add("");
        countryLabels.add("");

        // Single pass over the table in insertion order, filling dialCodes, countryLabels and
        // labelToCode together.
        for (String[] x : countryCodes) {
            // Duplicate codes such as +1, carried by Canada, USA and both Virgin Islands entries,
            // enter dialCodes only once; contains is a linear scan of the list built so far.
            if (!dialCodes.contains(x[0])) {
                dialCodes.add(x[0]);
            }
            if (!countryLabels.contains(x[1])) {
                // Three spaces separate name and code. getCountryName builds the same format, and
                // getCountryCode only finds strings in exactly this form, for example the
                // localised name followed by three spaces and +49.
                String label = x[1] + "   " + x[0];
                countryLabels.add(label);
                // Keys are the full labels, not bare names, so getCountryCode must be passed a
                // label in the form found in countryLabels.
                labelToCode.put(label, x[0]);
            }
        }

        // Plain string order, for example +1 before +1242 before +20. Lookups use contains, so
        // this order does not change which code matches.
        Collections.sort(dialCodes);
        // Labels sort by the localised name that starts them, in String natural order, which
        // compares UTF-16 code units rather than using a locale collation. The blank entry stays
        // first.
        Collections.sort(countryLabels);
    }

    /**
     * Returns empty string on no match
     */
    public static String getCountryCode(final String countryName) {
        // Exact match on the full label, for example a label taken from getCountryNames. Hashtable
        // does not accept a null key, so a null argument throws NullPointerException instead of
        // returning the empty string.
        final String ret = labelToCode.get(countryName);
        return ret == null ? "" : ret;
    }

    /**
     * Returns empty string on no match
     */
    public static String getCountryName(final String countryCode) {
        Log.d(TAG, "PhoneUtils.getCountryName entered with: '" + countryCode + "'");
        // Several table entries carry +1, and the loop below would return the first of them,
        // Canada. This case returns the USA label instead. Its name comes from a fresh getString
        // call rather than from the table built at class load. The label uses the same three-space
        // format as countryLabels.
        if ("+1".equals(countryCode)) {
            Log.d(TAG, "PhoneUtils.getCountryName favouring USA for code +1");
            return localisation.getString(StringResourceIds.application_universal_country_USA) + "   +1";
        }
        // Linear search in table order, where the first entry with an equal code wins: +7 yields
        // the Kazakhstan entry, not Russia. A null code matches nothing and falls through to the
        // empty string.
        for (String[] cc : countryCodes) {
            if (cc[0].equals(countryCode)) {
                Log.d(TAG, "PhoneUtils.getCountryName matched code of country '" + cc[1] + "'");
                // Rebuilds the label format of the static block, so the result can be looked up
                // again with getCountryCode.
                return cc[1] + "   " + countryCode;
            }
        }
        return "";
    }

    /**
     * Returns the shared static list itself, not a copy, so any change a caller makes alters what
     * later callers and this class see. Index 0 is the blank entry added in the static block.
     */
    public static List<String> getCountryNames() {
        Log.d(TAG, "PhoneUtils.getCountryNames returning: " + countryLabels);
        return countryLabels;
    }

    /**
     * Tries each prefix of the input from the whole string down to one character, each with a plus
     * in front, and returns the first one found in dialCodes, which is therefore the longest
     * match. For 4915112345 it tries +4915112345, then +491511234, and so on until +49 matches at
     * length 2. An empty input skips the loop and returns the empty string; a null input throws on
     * length().
     */
    private static String getLongestPrefixMatch(String input) {
        Log.d(TAG, "PhoneUtils.getLongestPrefixMatching processing: '" + input + "'");
        for (int i = input.length(); i > 0; i--) {
            final String substringFullMatch = "+" + input.substring(0, i);
            Log.d(TAG, "PhoneUtils.getLongestPrefixMatching looking for country code: '" + substringFullMatch + "'");
            // contains scans the whole dial code list, so one call costs up to input length times
            // list size string comparisons.
            if (dialCodes.contains(substringFullMatch)) {
                return substringFullMatch;
            }
        }
        // No prefix, down to a single character, is a known dial code.
        Log.d(TAG, "PhoneUtils.getLongestPrefixMatching returning empty string (no match!)");
        return "";
    }

    /**
     * Returns a two-element array: the matched dial code with its plus, or the empty string when
     * none matches, followed by what comes after it. For +442071234567 the result is +44 and
     * 2071234567. For 00331234 it is +33 and 1234. For 0123 no code matches, and the result is the
     * empty string and 0123. A null input throws on startsWith.
     */
    public static String[] splitNumber(final String input) {
        Log.d(TAG, "PhoneUtils.split running with: '" + input + "'");

        // Only one leading plus is removed. This step and the 00 check below are applied in turn,
        // so +0049 is also reduced to 49.
        String accum = (!input.startsWith("+") ? input : input.substring(1));
        // 00 is dropped as an international prefix so that the string starts at the country code
        // digits.
        if (accum.startsWith("00")) {
            accum = accum.substring(2);
        }
        // accum is not cleaned of spaces or other separators. Since every dial code is a plus
        // followed by digits, such a character can only stop a match early; it then stays in the
        // rest part.
        String countryCode = getLongestPrefixMatch(accum);
        Log.d(TAG, "PhoneUtils.split was told that longest matching prefix is: '" + countryCode + "'");
        // the country code carries a leading '+' that accum does not have
        String restAfterCountryCode = accum.substring(countryCode.isEmpty() ? 0 : (countryCode.length() - 1));
        // Index 0 is always the code or the empty string and index 1 the remainder, so callers can
        // rely on a fixed two-element array.
        String[] split = new String[]{countryCode, restAfterCountryCode};
        Log.d(TAG, "PhoneUtils.split returning: '" + split[0] + "', '" + split[1] + "'");
        return split;
    }
}
