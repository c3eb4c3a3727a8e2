package app.call.audio;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import app.resource.ids.LargeResourceIdSet;
import oracle.live.ui.LayoutConfig;

public class PhoneUtils {

    private static final String TAG = "k.a.b.p.h";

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
        // Each entry is {dial code, country name}. The name is looked up once, when the class
        // loads, so the localisation must be ready by then, and a later change of language is not
        // reflected here. Order matters where codes repeat: getCountryName returns the first entry
        // with a given code.
        countryCodes.add(new String[]{"+213", LayoutConfig.localisation.getString(LargeResourceIdSet.algeria)});
        countryCodes.add(new String[]{"+376", LayoutConfig.localisation.getString(LargeResourceIdSet.andorra)});
        countryCodes.add(new String[]{"+244", LayoutConfig.localisation.getString(LargeResourceIdSet.angola)});
        countryCodes.add(new String[]{"+1264", LayoutConfig.localisation.getString(LargeResourceIdSet.anguilla)});
        countryCodes.add(new String[]{"+1268", LayoutConfig.localisation.getString(LargeResourceIdSet.antiguaAndBarbuda)});
        countryCodes.add(new String[]{"+54", LayoutConfig.localisation.getString(LargeResourceIdSet.argentina)});
        countryCodes.add(new String[]{"+374", LayoutConfig.localisation.getString(LargeResourceIdSet.armenia)});
        countryCodes.add(new String[]{"+297", LayoutConfig.localisation.getString(LargeResourceIdSet.aruba)});
        countryCodes.add(new String[]{"+61", LayoutConfig.localisation.getString(LargeResourceIdSet.australia)});
        countryCodes.add(new String[]{"+43", LayoutConfig.localisation.getString(LargeResourceIdSet.austria)});
        countryCodes.add(new String[]{"+994", LayoutConfig.localisation.getString(LargeResourceIdSet.azerbaijan)});

        countryCodes.add(new String[]{"+1242", LayoutConfig.localisation.getString(LargeResourceIdSet.bahamas)});
        countryCodes.add(new String[]{"+973", LayoutConfig.localisation.getString(LargeResourceIdSet.bahrain)});
        countryCodes.add(new String[]{"+880", LayoutConfig.localisation.getString(LargeResourceIdSet.bangladesh)});
        countryCodes.add(new String[]{"+1246", LayoutConfig.localisation.getString(LargeResourceIdSet.barbados)});
        countryCodes.add(new String[]{"+375", LayoutConfig.localisation.getString(LargeResourceIdSet.belarus)});
        countryCodes.add(new String[]{"+32", LayoutConfig.localisation.getString(LargeResourceIdSet.belgium)});
        countryCodes.add(new String[]{"+501", LayoutConfig.localisation.getString(LargeResourceIdSet.belize)});
        countryCodes.add(new String[]{"+229", LayoutConfig.localisation.getString(LargeResourceIdSet.benin)});
        countryCodes.add(new String[]{"+1441", LayoutConfig.localisation.getString(LargeResourceIdSet.bermuda)});
        countryCodes.add(new String[]{"+975", LayoutConfig.localisation.getString(LargeResourceIdSet.bhutan)});
        countryCodes.add(new String[]{"+591", LayoutConfig.localisation.getString(LargeResourceIdSet.bolivia)});
        countryCodes.add(new String[]{"+387", LayoutConfig.localisation.getString(LargeResourceIdSet.bosniaAndHerzegovina)});
        countryCodes.add(new String[]{"+267", LayoutConfig.localisation.getString(LargeResourceIdSet.botswana)});
        countryCodes.add(new String[]{"+55", LayoutConfig.localisation.getString(LargeResourceIdSet.brazil)});
        countryCodes.add(new String[]{"+673", LayoutConfig.localisation.getString(LargeResourceIdSet.brunei)});
        countryCodes.add(new String[]{"+359", LayoutConfig.localisation.getString(LargeResourceIdSet.bulgaria)});
        countryCodes.add(new String[]{"+226", LayoutConfig.localisation.getString(LargeResourceIdSet.burkinaFaso)});
        countryCodes.add(new String[]{"+257", LayoutConfig.localisation.getString(LargeResourceIdSet.burundi)});

        countryCodes.add(new String[]{"+855", LayoutConfig.localisation.getString(LargeResourceIdSet.cambodia)});
        countryCodes.add(new String[]{"+237", LayoutConfig.localisation.getString(LargeResourceIdSet.cameroon)});
        // "+1" is shared by this entry, usa and both virgin islands entries. getCountryName
        // handles "+1" before searching, so this entry is not what it returns for that code.
        countryCodes.add(new String[]{"+1", LayoutConfig.localisation.getString(LargeResourceIdSet.canada)});
        countryCodes.add(new String[]{"+238", LayoutConfig.localisation.getString(LargeResourceIdSet.capeVerde)});
        countryCodes.add(new String[]{"+1345", LayoutConfig.localisation.getString(LargeResourceIdSet.caymanIslands)});
        countryCodes.add(new String[]{"+236", LayoutConfig.localisation.getString(LargeResourceIdSet.centralAfricanRepublic)});
        countryCodes.add(new String[]{"+56", LayoutConfig.localisation.getString(LargeResourceIdSet.chile)});
        countryCodes.add(new String[]{"+86", LayoutConfig.localisation.getString(LargeResourceIdSet.china)});
        countryCodes.add(new String[]{"+57", LayoutConfig.localisation.getString(LargeResourceIdSet.colombia)});
        // "+269" also belongs to mayotte further down. This entry comes first, so
        // getCountryName("+269") returns this name.
        countryCodes.add(new String[]{"+269", LayoutConfig.localisation.getString(LargeResourceIdSet.comoros)});
        countryCodes.add(new String[]{"+242", LayoutConfig.localisation.getString(LargeResourceIdSet.congo)});
        countryCodes.add(new String[]{"+682", LayoutConfig.localisation.getString(LargeResourceIdSet.cookIslands)});
        countryCodes.add(new String[]{"+506", LayoutConfig.localisation.getString(LargeResourceIdSet.costaRica)});
        countryCodes.add(new String[]{"+385", LayoutConfig.localisation.getString(LargeResourceIdSet.croatia)});
        countryCodes.add(new String[]{"+53", LayoutConfig.localisation.getString(LargeResourceIdSet.cuba)});
        // "+90" also belongs to turkey further down. Because this entry comes first,
        // getCountryName("+90") returns this name, not turkey.
        countryCodes.add(new String[]{"+90", LayoutConfig.localisation.getString(LargeResourceIdSet.northernCyprus)});
        countryCodes.add(new String[]{"+357", LayoutConfig.localisation.getString(LargeResourceIdSet.cyprus)});
        countryCodes.add(new String[]{"+420", LayoutConfig.localisation.getString(LargeResourceIdSet.czechRepublic)});
        countryCodes.add(new String[]{"+45", LayoutConfig.localisation.getString(LargeResourceIdSet.denmark)});
        countryCodes.add(new String[]{"+253", LayoutConfig.localisation.getString(LargeResourceIdSet.djibouti)});
        // "+1809" is repeated on the next line. getCountryName returns this first entry for that
        // code.
        countryCodes.add(new String[]{"+1809", LayoutConfig.localisation.getString(LargeResourceIdSet.dominica)});
        countryCodes.add(new String[]{"+1809", LayoutConfig.localisation.getString(LargeResourceIdSet.dominicanRepublic)});
        countryCodes.add(new String[]{"+593", LayoutConfig.localisation.getString(LargeResourceIdSet.ecuador)});
        countryCodes.add(new String[]{"+20", LayoutConfig.localisation.getString(LargeResourceIdSet.egypt)});
        countryCodes.add(new String[]{"+503", LayoutConfig.localisation.getString(LargeResourceIdSet.elSalvador)});
        countryCodes.add(new String[]{"+240", LayoutConfig.localisation.getString(LargeResourceIdSet.equatorialGuinea)});
        countryCodes.add(new String[]{"+291", LayoutConfig.localisation.getString(LargeResourceIdSet.eritrea)});
        countryCodes.add(new String[]{"+372", LayoutConfig.localisation.getString(LargeResourceIdSet.estonia)});
        countryCodes.add(new String[]{"+251", LayoutConfig.localisation.getString(LargeResourceIdSet.ethiopia)});
        countryCodes.add(new String[]{"+500", LayoutConfig.localisation.getString(LargeResourceIdSet.falklandIslands)});
        countryCodes.add(new String[]{"+298", LayoutConfig.localisation.getString(LargeResourceIdSet.faroeIslands)});
        countryCodes.add(new String[]{"+679", LayoutConfig.localisation.getString(LargeResourceIdSet.fiji)});
        countryCodes.add(new String[]{"+358", LayoutConfig.localisation.getString(LargeResourceIdSet.finland)});
        countryCodes.add(new String[]{"+33", LayoutConfig.localisation.getString(LargeResourceIdSet.france)});
        countryCodes.add(new String[]{"+594", LayoutConfig.localisation.getString(LargeResourceIdSet.frenchGuiana)});
        countryCodes.add(new String[]{"+689", LayoutConfig.localisation.getString(LargeResourceIdSet.frenchPolynesia)});
        countryCodes.add(new String[]{"+241", LayoutConfig.localisation.getString(LargeResourceIdSet.gabon)});
        countryCodes.add(new String[]{"+220", LayoutConfig.localisation.getString(LargeResourceIdSet.gambia)});
        countryCodes.add(new String[]{"+7880", LayoutConfig.localisation.getString(LargeResourceIdSet.georgia)});
        countryCodes.add(new String[]{"+49", LayoutConfig.localisation.getString(LargeResourceIdSet.germany)});
        countryCodes.add(new String[]{"+233", LayoutConfig.localisation.getString(LargeResourceIdSet.ghana)});
        countryCodes.add(new String[]{"+350", LayoutConfig.localisation.getString(LargeResourceIdSet.gibraltar)});
        countryCodes.add(new String[]{"+30", LayoutConfig.localisation.getString(LargeResourceIdSet.greece)});
        countryCodes.add(new String[]{"+299", LayoutConfig.localisation.getString(LargeResourceIdSet.greenland)});
        countryCodes.add(new String[]{"+1473", LayoutConfig.localisation.getString(LargeResourceIdSet.grenada)});
        countryCodes.add(new String[]{"+590", LayoutConfig.localisation.getString(LargeResourceIdSet.guadeloupe)});
        countryCodes.add(new String[]{"+671", LayoutConfig.localisation.getString(LargeResourceIdSet.guam)});
        countryCodes.add(new String[]{"+502", LayoutConfig.localisation.getString(LargeResourceIdSet.guatemala)});
        countryCodes.add(new String[]{"+224", LayoutConfig.localisation.getString(LargeResourceIdSet.guinea)});
        countryCodes.add(new String[]{"+245", LayoutConfig.localisation.getString(LargeResourceIdSet.guineaBissau)});
        countryCodes.add(new String[]{"+592", LayoutConfig.localisation.getString(LargeResourceIdSet.guyana)});

        countryCodes.add(new String[]{"+509", LayoutConfig.localisation.getString(LargeResourceIdSet.haiti)});
        countryCodes.add(new String[]{"+504", LayoutConfig.localisation.getString(LargeResourceIdSet.honduras)});
        countryCodes.add(new String[]{"+852", LayoutConfig.localisation.getString(LargeResourceIdSet.hongKong)});
        countryCodes.add(new String[]{"+36", LayoutConfig.localisation.getString(LargeResourceIdSet.hungary)});

        countryCodes.add(new String[]{"+354", LayoutConfig.localisation.getString(LargeResourceIdSet.iceland)});
        countryCodes.add(new String[]{"+91", LayoutConfig.localisation.getString(LargeResourceIdSet.india)});
        countryCodes.add(new String[]{"+62", LayoutConfig.localisation.getString(LargeResourceIdSet.indonesia)});
        countryCodes.add(new String[]{"+964", LayoutConfig.localisation.getString(LargeResourceIdSet.iraq)});
        countryCodes.add(new String[]{"+98", LayoutConfig.localisation.getString(LargeResourceIdSet.iran)});
        countryCodes.add(new String[]{"+353", LayoutConfig.localisation.getString(LargeResourceIdSet.ireland)});
        countryCodes.add(new String[]{"+972", LayoutConfig.localisation.getString(LargeResourceIdSet.israel)});
        countryCodes.add(new String[]{"+39", LayoutConfig.localisation.getString(LargeResourceIdSet.italy)});
        countryCodes.add(new String[]{"+1876", LayoutConfig.localisation.getString(LargeResourceIdSet.jamaica)});
        countryCodes.add(new String[]{"+81", LayoutConfig.localisation.getString(LargeResourceIdSet.japan)});
        countryCodes.add(new String[]{"+962", LayoutConfig.localisation.getString(LargeResourceIdSet.jordan)});
        // "+7" also belongs to russia further down. This entry comes first, so
        // getCountryName("+7") returns this name.
        countryCodes.add(new String[]{"+7", LayoutConfig.localisation.getString(LargeResourceIdSet.kazakhstan)});
        countryCodes.add(new String[]{"+254", LayoutConfig.localisation.getString(LargeResourceIdSet.kenya)});
        countryCodes.add(new String[]{"+686", LayoutConfig.localisation.getString(LargeResourceIdSet.kiribati)});
        countryCodes.add(new String[]{"+850", LayoutConfig.localisation.getString(LargeResourceIdSet.northKorea)});
        countryCodes.add(new String[]{"+82", LayoutConfig.localisation.getString(LargeResourceIdSet.southKorea)});
        countryCodes.add(new String[]{"+965", LayoutConfig.localisation.getString(LargeResourceIdSet.kuwait)});
        countryCodes.add(new String[]{"+996", LayoutConfig.localisation.getString(LargeResourceIdSet.kyrgyzstan)});

        countryCodes.add(new String[]{"+856", LayoutConfig.localisation.getString(LargeResourceIdSet.laos)});
        countryCodes.add(new String[]{"+371", LayoutConfig.localisation.getString(LargeResourceIdSet.latvia)});
        countryCodes.add(new String[]{"+961", LayoutConfig.localisation.getString(LargeResourceIdSet.lebanon)});
        countryCodes.add(new String[]{"+266", LayoutConfig.localisation.getString(LargeResourceIdSet.lesotho)});
        countryCodes.add(new String[]{"+231", LayoutConfig.localisation.getString(LargeResourceIdSet.liberia)});
        countryCodes.add(new String[]{"+218", LayoutConfig.localisation.getString(LargeResourceIdSet.libya)});
        countryCodes.add(new String[]{"+417", LayoutConfig.localisation.getString(LargeResourceIdSet.liechtenstein)});
        countryCodes.add(new String[]{"+370", LayoutConfig.localisation.getString(LargeResourceIdSet.lithuania)});
        countryCodes.add(new String[]{"+352", LayoutConfig.localisation.getString(LargeResourceIdSet.luxembourg)});

        countryCodes.add(new String[]{"+853", LayoutConfig.localisation.getString(LargeResourceIdSet.macao)});
        countryCodes.add(new String[]{"+389", LayoutConfig.localisation.getString(LargeResourceIdSet.macedonia)});
        countryCodes.add(new String[]{"+261", LayoutConfig.localisation.getString(LargeResourceIdSet.madagascar)});
        countryCodes.add(new String[]{"+265", LayoutConfig.localisation.getString(LargeResourceIdSet.malawi)});
        countryCodes.add(new String[]{"+60", LayoutConfig.localisation.getString(LargeResourceIdSet.malaysia)});
        countryCodes.add(new String[]{"+960", LayoutConfig.localisation.getString(LargeResourceIdSet.maldives)});
        countryCodes.add(new String[]{"+223", LayoutConfig.localisation.getString(LargeResourceIdSet.mali)});
        countryCodes.add(new String[]{"+356", LayoutConfig.localisation.getString(LargeResourceIdSet.malta)});
        countryCodes.add(new String[]{"+692", LayoutConfig.localisation.getString(LargeResourceIdSet.marshallIslands)});
        countryCodes.add(new String[]{"+596", LayoutConfig.localisation.getString(LargeResourceIdSet.martinique)});
        countryCodes.add(new String[]{"+222", LayoutConfig.localisation.getString(LargeResourceIdSet.mauritania)});
        countryCodes.add(new String[]{"+269", LayoutConfig.localisation.getString(LargeResourceIdSet.mayotte)});
        countryCodes.add(new String[]{"+52", LayoutConfig.localisation.getString(LargeResourceIdSet.mexico)});
        countryCodes.add(new String[]{"+691", LayoutConfig.localisation.getString(LargeResourceIdSet.micronesia)});
        countryCodes.add(new String[]{"+373", LayoutConfig.localisation.getString(LargeResourceIdSet.moldova)});
        countryCodes.add(new String[]{"+377", LayoutConfig.localisation.getString(LargeResourceIdSet.monaco)});
        countryCodes.add(new String[]{"+976", LayoutConfig.localisation.getString(LargeResourceIdSet.mongolia)});
        countryCodes.add(new String[]{"+1664", LayoutConfig.localisation.getString(LargeResourceIdSet.montserrat)});
        countryCodes.add(new String[]{"+212", LayoutConfig.localisation.getString(LargeResourceIdSet.morocco)});
        countryCodes.add(new String[]{"+258", LayoutConfig.localisation.getString(LargeResourceIdSet.mozambique)});
        countryCodes.add(new String[]{"+95", LayoutConfig.localisation.getString(LargeResourceIdSet.myanmar)});

        countryCodes.add(new String[]{"+264", LayoutConfig.localisation.getString(LargeResourceIdSet.namibia)});
        countryCodes.add(new String[]{"+674", LayoutConfig.localisation.getString(LargeResourceIdSet.nauru)});
        countryCodes.add(new String[]{"+977", LayoutConfig.localisation.getString(LargeResourceIdSet.nepal)});
        countryCodes.add(new String[]{"+31", LayoutConfig.localisation.getString(LargeResourceIdSet.netherlands)});
        countryCodes.add(new String[]{"+687", LayoutConfig.localisation.getString(LargeResourceIdSet.newCaledonia)});
        countryCodes.add(new String[]{"+64", LayoutConfig.localisation.getString(LargeResourceIdSet.newZealand)});
        countryCodes.add(new String[]{"+227", LayoutConfig.localisation.getString(LargeResourceIdSet.niger)});
        countryCodes.add(new String[]{"+234", LayoutConfig.localisation.getString(LargeResourceIdSet.nigeria)});
        countryCodes.add(new String[]{"+683", LayoutConfig.localisation.getString(LargeResourceIdSet.niue)});
        countryCodes.add(new String[]{"+672", LayoutConfig.localisation.getString(LargeResourceIdSet.norfolkIsland)});
        countryCodes.add(new String[]{"+670", LayoutConfig.localisation.getString(LargeResourceIdSet.northernMarianaIslands)});
        countryCodes.add(new String[]{"+47", LayoutConfig.localisation.getString(LargeResourceIdSet.norway)});
        countryCodes.add(new String[]{"+968", LayoutConfig.localisation.getString(LargeResourceIdSet.oman)});
        countryCodes.add(new String[]{"+92", LayoutConfig.localisation.getString(LargeResourceIdSet.pakistan)});
        countryCodes.add(new String[]{"+680", LayoutConfig.localisation.getString(LargeResourceIdSet.palau)});
        countryCodes.add(new String[]{"+507", LayoutConfig.localisation.getString(LargeResourceIdSet.panama)});
        countryCodes.add(new String[]{"+675", LayoutConfig.localisation.getString(LargeResourceIdSet.papuaNewGuinea)});
        countryCodes.add(new String[]{"+595", LayoutConfig.localisation.getString(LargeResourceIdSet.paraguay)});
        countryCodes.add(new String[]{"+51", LayoutConfig.localisation.getString(LargeResourceIdSet.peru)});
        countryCodes.add(new String[]{"+63", LayoutConfig.localisation.getString(LargeResourceIdSet.philippines)});
        countryCodes.add(new String[]{"+48", LayoutConfig.localisation.getString(LargeResourceIdSet.poland)});
        countryCodes.add(new String[]{"+351", LayoutConfig.localisation.getString(LargeResourceIdSet.portugal)});
        countryCodes.add(new String[]{"+1787", LayoutConfig.localisation.getString(LargeResourceIdSet.puertoRico)});
        countryCodes.add(new String[]{"+974", LayoutConfig.localisation.getString(LargeResourceIdSet.qatar)});
        countryCodes.add(new String[]{"+262", LayoutConfig.localisation.getString(LargeResourceIdSet.reunion)});

        countryCodes.add(new String[]{"+40", LayoutConfig.localisation.getString(LargeResourceIdSet.romania)});
        countryCodes.add(new String[]{"+7", LayoutConfig.localisation.getString(LargeResourceIdSet.russia)});
        countryCodes.add(new String[]{"+250", LayoutConfig.localisation.getString(LargeResourceIdSet.rwanda)});

        countryCodes.add(new String[]{"+378", LayoutConfig.localisation.getString(LargeResourceIdSet.sanMarino)});
        countryCodes.add(new String[]{"+239", LayoutConfig.localisation.getString(LargeResourceIdSet.saoTomeAndPrincipe)});
        countryCodes.add(new String[]{"+966", LayoutConfig.localisation.getString(LargeResourceIdSet.saudiArabia)});
        countryCodes.add(new String[]{"+221", LayoutConfig.localisation.getString(LargeResourceIdSet.senegal)});
        countryCodes.add(new String[]{"+381", LayoutConfig.localisation.getString(LargeResourceIdSet.serbia)});
        countryCodes.add(new String[]{"+248", LayoutConfig.localisation.getString(LargeResourceIdSet.seychelles)});
        countryCodes.add(new String[]{"+232", LayoutConfig.localisation.getString(LargeResourceIdSet.sierraLeone)});
        countryCodes.add(new String[]{"+65", LayoutConfig.localisation.getString(LargeResourceIdSet.singapore)});
        countryCodes.add(new String[]{"+421", LayoutConfig.localisation.getString(LargeResourceIdSet.slovakia)});
        countryCodes.add(new String[]{"+386", LayoutConfig.localisation.getString(LargeResourceIdSet.slovenia)});
        countryCodes.add(new String[]{"+677", LayoutConfig.localisation.getString(LargeResourceIdSet.solomonIslands)});
        countryCodes.add(new String[]{"+252", LayoutConfig.localisation.getString(LargeResourceIdSet.somalia)});
        countryCodes.add(new String[]{"+27", LayoutConfig.localisation.getString(LargeResourceIdSet.southAfrica)});
        countryCodes.add(new String[]{"+34", LayoutConfig.localisation.getString(LargeResourceIdSet.spain)});
        countryCodes.add(new String[]{"+94", LayoutConfig.localisation.getString(LargeResourceIdSet.sriLanka)});
        countryCodes.add(new String[]{"+290", LayoutConfig.localisation.getString(LargeResourceIdSet.stHelena)});
        countryCodes.add(new String[]{"+1869", LayoutConfig.localisation.getString(LargeResourceIdSet.stKittsAndNevis)});
        countryCodes.add(new String[]{"+1758", LayoutConfig.localisation.getString(LargeResourceIdSet.stLucia)});
        countryCodes.add(new String[]{"+597", LayoutConfig.localisation.getString(LargeResourceIdSet.suriname)});
        countryCodes.add(new String[]{"+249", LayoutConfig.localisation.getString(LargeResourceIdSet.sudan)});
        countryCodes.add(new String[]{"+268", LayoutConfig.localisation.getString(LargeResourceIdSet.swaziland)});
        countryCodes.add(new String[]{"+46", LayoutConfig.localisation.getString(LargeResourceIdSet.sweden)});
        countryCodes.add(new String[]{"+41", LayoutConfig.localisation.getString(LargeResourceIdSet.switzerland)});
        countryCodes.add(new String[]{"+963", LayoutConfig.localisation.getString(LargeResourceIdSet.syria)});

        countryCodes.add(new String[]{"+886", LayoutConfig.localisation.getString(LargeResourceIdSet.taiwan)});
        countryCodes.add(new String[]{"+992", LayoutConfig.localisation.getString(LargeResourceIdSet.tajikistan)});
        countryCodes.add(new String[]{"+66", LayoutConfig.localisation.getString(LargeResourceIdSet.thailand)});
        countryCodes.add(new String[]{"+228", LayoutConfig.localisation.getString(LargeResourceIdSet.togo)});
        countryCodes.add(new String[]{"+676", LayoutConfig.localisation.getString(LargeResourceIdSet.tonga)});
        countryCodes.add(new String[]{"+1868", LayoutConfig.localisation.getString(LargeResourceIdSet.trinidadAndTobago)});
        countryCodes.add(new String[]{"+216", LayoutConfig.localisation.getString(LargeResourceIdSet.tunisia)});
        countryCodes.add(new String[]{"+90", LayoutConfig.localisation.getString(LargeResourceIdSet.turkey)});
        countryCodes.add(new String[]{"+993", LayoutConfig.localisation.getString(LargeResourceIdSet.turkmenistan)});
        countryCodes.add(new String[]{"+1649", LayoutConfig.localisation.getString(LargeResourceIdSet.turksAndCaicosIslands)});
        countryCodes.add(new String[]{"+688", LayoutConfig.localisation.getString(LargeResourceIdSet.tuvalu)});

        countryCodes.add(new String[]{"+256", LayoutConfig.localisation.getString(LargeResourceIdSet.uganda)});
        countryCodes.add(new String[]{"+44", LayoutConfig.localisation.getString(LargeResourceIdSet.unitedKingdom)});
        countryCodes.add(new String[]{"+380", LayoutConfig.localisation.getString(LargeResourceIdSet.ukraine)});
        countryCodes.add(new String[]{"+971", LayoutConfig.localisation.getString(LargeResourceIdSet.unitedArabEmirates)});
        countryCodes.add(new String[]{"+598", LayoutConfig.localisation.getString(LargeResourceIdSet.uruguay)});
        countryCodes.add(new String[]{"+1", LayoutConfig.localisation.getString(LargeResourceIdSet.usa)});
        countryCodes.add(new String[]{"+998", LayoutConfig.localisation.getString(LargeResourceIdSet.uzbekistan)});

        countryCodes.add(new String[]{"+678", LayoutConfig.localisation.getString(LargeResourceIdSet.vanuatu)});
        countryCodes.add(new String[]{"+379", LayoutConfig.localisation.getString(LargeResourceIdSet.vaticanCity)});
        countryCodes.add(new String[]{"+58", LayoutConfig.localisation.getString(LargeResourceIdSet.venezuela)});
        countryCodes.add(new String[]{"+84", LayoutConfig.localisation.getString(LargeResourceIdSet.vietnam)});
        countryCodes.add(new String[]{"+1", LayoutConfig.localisation.getString(LargeResourceIdSet.virginIslandsBritish)});
        countryCodes.add(new String[]{"+1", LayoutConfig.localisation.getString(LargeResourceIdSet.virginIslandsUs)});
        countryCodes.add(new String[]{"+681", LayoutConfig.localisation.getString(LargeResourceIdSet.wallisAndFutuna)});
        countryCodes.add(new String[]{"+969", LayoutConfig.localisation.getString(LargeResourceIdSet.southYemen)});
        countryCodes.add(new String[]{"+967", LayoutConfig.localisation.getString(LargeResourceIdSet.northYemen)});

        countryCodes.add(new String[]{"+260", LayoutConfig.localisation.getString(LargeResourceIdSet.zambia)});
        countryCodes.add(new String[]{"+263", LayoutConfig.localisation.getString(LargeResourceIdSet.zimbabwe)});

        // These empty entries are added before sorting, and the empty string sorts before every
        // other string, so index 0 of both lists is always "".
        dialCodes.add("");
        countryLabels.add("");

        for (String[] x : countryCodes) {
            // Several countries share a code, so each code is added once. dialCodes is only used
            // for membership tests in getLongestPrefixMatch.
            if (!dialCodes.contains(x[0])) {
                dialCodes.add(x[0]);
            }
            if (!countryLabels.contains(x[1])) {
                // Labels use three spaces between name and code, for example "Canada   +1".
                // getCountryName builds the same format, so its result can be passed to
                // getCountryCode, and the two formats must change together.
                String label = x[1] + "   " + x[0];
                countryLabels.add(label);
                // Countries that share a code get separate labels that map to the same value. For
                // example, both "+1809" entries map to "+1809".
                labelToCode.put(label, x[0]);
            }
        }

        // This is plain string order, so "+1" < "+1242" < "+20". It only fixes the list order.
        // Membership tests do not depend on it.
        Collections.sort(dialCodes);
        // Natural String order compares UTF-16 code units, not locale rules. Localised names that
        // start with accented or non-Latin letters sort after the ASCII ones.
        Collections.sort(countryLabels);
    }

    /**
     * Returns empty string on no match
     */
    public static String getCountryCode(final String countryName) {
        // The key must be a full label as built in the static block, for example "Canada   +1",
        // not a bare country name or a bare code. A null key throws NullPointerException because
        // Hashtable rejects null keys. The empty first label is not a key, so it gives "".
        final String ret = labelToCode.get(countryName);
        return ret == null ? "" : ret;
    }

    /**
     * Returns empty string on no match
     */
    public static String getCountryName(final String countryCode) {
        Log.d(TAG, "PhoneUtils.getCountryName entered with: '" + countryCode + "'");
        // Without this branch, the search below would return canada, the first "+1" entry in list
        // order. The name here is read from the localisation at call time, while the loop returns
        // names captured when the class loaded.
        if ("+1".equals(countryCode)) {
            Log.d(TAG, "PhoneUtils.getCountryName favouring USA for code +1");
            return LayoutConfig.localisation.getString(LargeResourceIdSet.usa) + "   +1";
        }
        // Entries are searched in insertion order, not sorted order, so the first country listed
        // for a shared code wins. A null code matches nothing and gives "".
        for (String[] cc : countryCodes) {
            if (cc[0].equals(countryCode)) {
                Log.d(TAG, "PhoneUtils.getCountryName matched code of country '" + cc[1] + "'");
                // Same label format as the static block, for example "Kazakhstan   +7" for "+7".
                return cc[1] + "   " + countryCode;
            }
        }
        return "";
    }

    /**
     * Returns the shared static list itself, not a copy. Any change a caller makes is seen by
     * every later caller. The list is sorted and starts with "".
     */
    public static List<String> getCountryNames() {
        Log.d(TAG, "PhoneUtils.getCountryNames returning: " + countryLabels);
        return countryLabels;
    }

    /**
     * Finds the longest dial code, with its '+', that is a prefix of input. input must not start
     * with '+'; splitNumber removes it first. Returns "" when nothing matches.
     */
    private static String getLongestPrefixMatch(String input) {
        Log.d(TAG, "PhoneUtils.getLongestPrefixMatching processing: '" + input + "'");
        // The longest candidate is tried first, so a longer code beats a shorter one. For example,
        // "12645551234" tests "+12645551234", then shorter prefixes, and stops at "+1264" before
        // reaching "+1". The loop stops at i == 1, so a bare "+" is never tested. Empty input
        // skips the loop and returns "". The empty entry in dialCodes can never match, because
        // every candidate starts with '+'.
        for (int i = input.length(); i > 0; i--) {
            final String substringFullMatch = "+" + input.substring(0, i);
            Log.d(TAG, "PhoneUtils.getLongestPrefixMatching looking for country code: '" + substringFullMatch + "'");
            // A linear search over the code list for every candidate length, so the cost grows
            // with input length times list size.
            if (dialCodes.contains(substringFullMatch)) {
                return substringFullMatch;
            }
        }
        Log.d(TAG, "PhoneUtils.getLongestPrefixMatching returning empty string (no match!)");
        return "";
    }

    /**
     * Returns {dial code, rest of number}. For example, "00447700900123" becomes {"+44",
     * "7700900123"}, and "+12645551234" becomes {"+1264", "5551234"}. With no matching code the
     * result is {"", number without its leading '+' or "00"}, for example {"", "07700900123"},
     * since no listed code starts with "+0". Digits without any prefix are still read as starting
     * with a dial code, so "7700900123" splits as {"+7", "700900123"}. A null input throws
     * NullPointerException.
     */
    public static String[] splitNumber(final String input) {
        Log.d(TAG, "PhoneUtils.split running with: '" + input + "'");

        // Only one leading '+' is removed. Dial codes are stored with '+', and the prefix search
        // adds it back.
        String accum = (!input.startsWith("+") ? input : input.substring(1));
        // A leading "00" is removed as well, even after a '+'. So "+0044…" and "0044…" split the
        // same way.
        if (accum.startsWith("00")) {
            accum = accum.substring(2);
        }
        // This is "" when no code matches. The ternary below then keeps the whole of accum.
        String countryCode = getLongestPrefixMatch(accum);
        Log.d(TAG, "PhoneUtils.split was told that longest matching prefix is: '" + countryCode + "'");
        // the country code carries a leading '+' that accum does not have
        String restAfterCountryCode = accum.substring(countryCode.isEmpty() ? 0 : (countryCode.length() - 1));
        // countryCode plus restAfterCountryCode, with the '+' removed from countryCode, rebuilds
        // accum exactly.
        String[] split = new String[]{countryCode, restAfterCountryCode};
        Log.d(TAG, "PhoneUtils.split returning: '" + split[0] + "', '" + split[1] + "'");
        return split;
    }
}
