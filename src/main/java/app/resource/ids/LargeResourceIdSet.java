/*
 * Gives fixed int identifiers letter-style names so other code can refer to them by name instead
 * of by number. The class has only public static final int fields and no methods, so nothing is
 * computed or changed at run time. Each field is a compile-time constant, and Java copies its
 * value into every class that reads it, so a changed value reaches a caller only when that caller
 * is recompiled. The names form twelve bands: unsuffixed names and suffixes 0 to 4, for upper and
 * lower case. In numeric order the bands alternate lower case then upper case, from the unsuffixed
 * names up to suffix 4, and no two fields share a value.
 */
package app.resource.ids;

/**
 * final blocks subclassing, and with no constructor declared Java adds a public no-argument one;
 * an instance holds nothing because every field is static, so the fields are read through the
 * class name.
 */
public final class LargeResourceIdSet {
	
	/**
	 * The unsuffixed upper-case names run from upperA at 2131624029 to upperZ at 2131624055,
	 * rising with the letter, but not one step per letter, so adding a letter offset to upperA
	 * does not give an id (upperA + 2 is 2131624031, which no field holds).
	 */
	public static final int upperA = 2131624029;
	/**
	 * Suffix-0 upper-case names run without holes from upperA0 at 2131624082 to upperZ0 at
	 * 2131624107, one per letter, so within this band upperA0 + 2 equals upperC0 at 2131624084.
	 */
	public static final int upperA0 = 2131624082;
	/**
	 * Suffix 1 is also gap-free, from 2131624135 for A to 2131624160 for Z, and starts one above
	 * lowerZ1 at 2131624134.
	 */
	public static final int upperA1 = 2131624135;
	/**
	 * Suffix 2 runs from 2131624188 to 2131624213 with no holes, directly after lowerZ2 at
	 * 2131624187.
	 */
	public static final int upperA2 = 2131624188;
	/**
	 * Suffix 3 starts at 2131624240 and has one hole: upperQ3 is 2131624256 and upperR3 is
	 * 2131624258, so each letter from R onward sits one above a straight count from upperA3.
	 */
	public static final int upperA3 = 2131624240;
	/**
	 * Suffix 4 is the highest band, from 2131624298 to 2131624331, and has the most holes: one
	 * number between E and F, one between J and K, three between L and M, one between Q and R and
	 * two between X and Y, so upperZ4 lands 33 above upperA4 instead of 25.
	 */
	public static final int upperA4 = 2131624298;
	public static final int upperB = 2131624030;
	public static final int upperB0 = 2131624083;
	public static final int upperB1 = 2131624136;
	public static final int upperB2 = 2131624189;
	public static final int upperB3 = 2131624241;
	public static final int upperB4 = 2131624299;
	/**
	 * upperC is two above upperB; this is the only hole in the unsuffixed upper-case run, and
	 * every later letter keeps the one-step offset.
	 */
	public static final int upperC = 2131624032;
	public static final int upperC0 = 2131624084;
	public static final int upperC1 = 2131624137;
	public static final int upperC2 = 2131624190;
	public static final int upperC3 = 2131624242;
	public static final int upperC4 = 2131624300;
	public static final int upperD = 2131624033;
	public static final int upperD0 = 2131624085;
	public static final int upperD1 = 2131624138;
	public static final int upperD2 = 2131624191;
	public static final int upperD3 = 2131624243;
	public static final int upperD4 = 2131624301;
	public static final int upperE = 2131624034;
	public static final int upperE0 = 2131624086;
	public static final int upperE1 = 2131624139;
	public static final int upperE2 = 2131624192;
	public static final int upperE3 = 2131624244;
	public static final int upperE4 = 2131624302;
	public static final int upperF = 2131624035;
	public static final int upperF0 = 2131624087;
	public static final int upperF1 = 2131624140;
	public static final int upperF2 = 2131624193;
	public static final int upperF3 = 2131624245;
	/**
	 * upperE4 is 2131624302 and upperF4 is 2131624304; 2131624303 is held by no field in this
	 * class.
	 */
	public static final int upperF4 = 2131624304;
	public static final int upperG = 2131624036;
	public static final int upperG0 = 2131624088;
	public static final int upperG1 = 2131624141;
	public static final int upperG2 = 2131624194;
	public static final int upperG3 = 2131624246;
	public static final int upperG4 = 2131624305;
	public static final int upperH = 2131624037;
	public static final int upperH0 = 2131624089;
	public static final int upperH1 = 2131624142;
	public static final int upperH2 = 2131624195;
	public static final int upperH3 = 2131624247;
	public static final int upperH4 = 2131624306;
	public static final int upperI = 2131624038;
	public static final int upperI0 = 2131624090;
	public static final int upperI1 = 2131624143;
	public static final int upperI2 = 2131624196;
	public static final int upperI3 = 2131624248;
	public static final int upperI4 = 2131624307;
	public static final int upperJ = 2131624039;
	public static final int upperJ0 = 2131624091;
	public static final int upperJ1 = 2131624144;
	public static final int upperJ2 = 2131624197;
	public static final int upperJ3 = 2131624249;
	public static final int upperJ4 = 2131624308;
	public static final int upperK = 2131624040;
	public static final int upperK0 = 2131624092;
	public static final int upperK1 = 2131624145;
	public static final int upperK2 = 2131624198;
	public static final int upperK3 = 2131624250;
	/**
	 * upperK4 is two above upperJ4, which leaves 2131624309 held by no field.
	 */
	public static final int upperK4 = 2131624310;
	public static final int upperL = 2131624041;
	public static final int upperL0 = 2131624093;
	public static final int upperL1 = 2131624146;
	public static final int upperL2 = 2131624199;
	public static final int upperL3 = 2131624251;
	public static final int upperL4 = 2131624311;
	public static final int upperM = 2131624042;
	public static final int upperM0 = 2131624094;
	public static final int upperM1 = 2131624147;
	public static final int upperM2 = 2131624200;
	public static final int upperM3 = 2131624252;
	/**
	 * upperM4 is four above upperL4 (2131624311 to 2131624315), so 2131624312 to 2131624314 are
	 * held by no field here.
	 */
	public static final int upperM4 = 2131624315;
	public static final int upperN = 2131624043;
	public static final int upperN0 = 2131624095;
	public static final int upperN1 = 2131624148;
	public static final int upperN2 = 2131624201;
	public static final int upperN3 = 2131624253;
	public static final int upperN4 = 2131624316;
	public static final int upperO = 2131624044;
	public static final int upperO0 = 2131624096;
	public static final int upperO1 = 2131624149;
	public static final int upperO2 = 2131624202;
	public static final int upperO3 = 2131624254;
	public static final int upperO4 = 2131624317;
	public static final int upperP = 2131624045;
	public static final int upperP0 = 2131624097;
	public static final int upperP1 = 2131624150;
	public static final int upperP2 = 2131624203;
	public static final int upperP3 = 2131624255;
	public static final int upperP4 = 2131624318;
	public static final int upperQ = 2131624046;
	public static final int upperQ0 = 2131624098;
	public static final int upperQ1 = 2131624151;
	public static final int upperQ2 = 2131624204;
	public static final int upperQ3 = 2131624256;
	public static final int upperQ4 = 2131624319;
	public static final int upperR = 2131624047;
	public static final int upperR0 = 2131624099;
	public static final int upperR1 = 2131624152;
	public static final int upperR2 = 2131624205;
	public static final int upperR3 = 2131624258;
	/**
	 * upperR4 is two above upperQ4, leaving 2131624320 held by no field.
	 */
	public static final int upperR4 = 2131624321;
	public static final int upperS = 2131624048;
	public static final int upperS0 = 2131624100;
	public static final int upperS1 = 2131624153;
	public static final int upperS2 = 2131624206;
	public static final int upperS3 = 2131624259;
	public static final int upperS4 = 2131624322;
	public static final int upperT = 2131624049;
	public static final int upperT0 = 2131624101;
	public static final int upperT1 = 2131624154;
	public static final int upperT2 = 2131624207;
	public static final int upperT3 = 2131624260;
	public static final int upperT4 = 2131624323;
	public static final int upperU = 2131624050;
	public static final int upperU0 = 2131624102;
	public static final int upperU1 = 2131624155;
	public static final int upperU2 = 2131624208;
	public static final int upperU3 = 2131624261;
	public static final int upperU4 = 2131624324;
	public static final int upperV = 2131624051;
	public static final int upperV0 = 2131624103;
	public static final int upperV1 = 2131624156;
	public static final int upperV2 = 2131624209;
	public static final int upperV3 = 2131624262;
	public static final int upperV4 = 2131624325;
	public static final int upperW = 2131624052;
	public static final int upperW0 = 2131624104;
	public static final int upperW1 = 2131624157;
	public static final int upperW2 = 2131624210;
	public static final int upperW3 = 2131624263;
	public static final int upperW4 = 2131624326;
	public static final int upperX = 2131624053;
	public static final int upperX0 = 2131624105;
	public static final int upperX1 = 2131624158;
	public static final int upperX2 = 2131624211;
	public static final int upperX3 = 2131624264;
	public static final int upperX4 = 2131624327;
	public static final int upperY = 2131624054;
	public static final int upperY0 = 2131624106;
	public static final int upperY1 = 2131624159;
	public static final int upperY2 = 2131624212;
	public static final int upperY3 = 2131624265;
	/**
	 * upperY4 is three above upperX4, leaving 2131624328 and 2131624329 held by no field, and
	 * upperZ4 then follows with a step of one.
	 */
	public static final int upperY4 = 2131624330;
	public static final int upperZ = 2131624055;
	public static final int upperZ0 = 2131624107;
	public static final int upperZ1 = 2131624160;
	public static final int upperZ2 = 2131624213;
	public static final int upperZ3 = 2131624266;
	public static final int upperZ4 = 2131624331;
	/**
	 * The unsuffixed lower-case names hold the lowest values in this class, 2131623971 for lowerA
	 * up to 2131624027 for lowerZ, with uneven steps: lowerC to lowerD is 6, lowerD to lowerE is 7
	 * and lowerV to lowerW is 6, so neither a letter position nor the difference between two
	 * fields can be used to derive another id.
	 */
	public static final int lowerA = 2131623971;
	/**
	 * Suffix-0 lower-case names run gap-free from 2131624056 to 2131624081, starting one above
	 * upperZ at 2131624055.
	 */
	public static final int lowerA0 = 2131624056;
	/**
	 * Suffix 1 starts at 2131624108 and has one hole, between lowerK1 at 2131624118 and lowerL1 at
	 * 2131624120.
	 */
	public static final int lowerA1 = 2131624108;
	/**
	 * Suffix 2 starts at 2131624161 and has one hole, between lowerJ2 at 2131624170 and lowerK2 at
	 * 2131624172.
	 */
	public static final int lowerA2 = 2131624161;
	/**
	 * Suffix 3 is gap-free, from 2131624214 to 2131624239, and ends one below upperA3.
	 */
	public static final int lowerA3 = 2131624214;
	/**
	 * Suffix 4 spans 2131624267 to 2131624296, with two numbers skipped before lowerP4 and one
	 * each before lowerQ4 and lowerX4; 2131624297, between lowerZ4 and upperA4, is held by no
	 * field.
	 */
	public static final int lowerA4 = 2131624267;
	public static final int lowerB = 2131623972;
	public static final int lowerB0 = 2131624057;
	public static final int lowerB1 = 2131624109;
	public static final int lowerB2 = 2131624162;
	public static final int lowerB3 = 2131624215;
	public static final int lowerB4 = 2131624268;
	public static final int lowerC = 2131623973;
	public static final int lowerC0 = 2131624058;
	public static final int lowerC1 = 2131624110;
	public static final int lowerC2 = 2131624163;
	public static final int lowerC3 = 2131624216;
	public static final int lowerC4 = 2131624269;
	public static final int lowerD = 2131623979;
	public static final int lowerD0 = 2131624059;
	public static final int lowerD1 = 2131624111;
	public static final int lowerD2 = 2131624164;
	public static final int lowerD3 = 2131624217;
	public static final int lowerD4 = 2131624270;
	public static final int lowerE = 2131623986;
	public static final int lowerE0 = 2131624060;
	public static final int lowerE1 = 2131624112;
	public static final int lowerE2 = 2131624165;
	public static final int lowerE3 = 2131624218;
	public static final int lowerE4 = 2131624271;
	public static final int lowerF = 2131623987;
	public static final int lowerF0 = 2131624061;
	public static final int lowerF1 = 2131624113;
	public static final int lowerF2 = 2131624166;
	public static final int lowerF3 = 2131624219;
	public static final int lowerF4 = 2131624272;
	public static final int lowerG = 2131623988;
	public static final int lowerG0 = 2131624062;
	public static final int lowerG1 = 2131624114;
	public static final int lowerG2 = 2131624167;
	public static final int lowerG3 = 2131624220;
	public static final int lowerG4 = 2131624273;
	public static final int lowerH = 2131623989;
	public static final int lowerH0 = 2131624063;
	public static final int lowerH1 = 2131624115;
	public static final int lowerH2 = 2131624168;
	public static final int lowerH3 = 2131624221;
	public static final int lowerH4 = 2131624274;
	public static final int lowerI = 2131623990;
	public static final int lowerI0 = 2131624064;
	public static final int lowerI1 = 2131624116;
	public static final int lowerI2 = 2131624169;
	public static final int lowerI3 = 2131624222;
	public static final int lowerI4 = 2131624275;
	public static final int lowerJ = 2131623991;
	public static final int lowerJ0 = 2131624065;
	public static final int lowerJ1 = 2131624117;
	public static final int lowerJ2 = 2131624170;
	public static final int lowerJ3 = 2131624223;
	public static final int lowerJ4 = 2131624276;
	public static final int lowerK = 2131623992;
	public static final int lowerK0 = 2131624066;
	public static final int lowerK1 = 2131624118;
	public static final int lowerK2 = 2131624172;
	public static final int lowerK3 = 2131624224;
	public static final int lowerK4 = 2131624277;
	/**
	 * lowerL is three above lowerK and lowerM is three above lowerL, part of the same uneven
	 * spacing in the unsuffixed band.
	 */
	public static final int lowerL = 2131623995;
	public static final int lowerL0 = 2131624067;
	public static final int lowerL1 = 2131624120;
	public static final int lowerL2 = 2131624173;
	public static final int lowerL3 = 2131624225;
	public static final int lowerL4 = 2131624278;
	public static final int lowerM = 2131623998;
	public static final int lowerM0 = 2131624068;
	public static final int lowerM1 = 2131624121;
	public static final int lowerM2 = 2131624174;
	public static final int lowerM3 = 2131624226;
	public static final int lowerM4 = 2131624279;
	public static final int lowerN = 2131623999;
	public static final int lowerN0 = 2131624069;
	public static final int lowerN1 = 2131624122;
	public static final int lowerN2 = 2131624175;
	public static final int lowerN3 = 2131624227;
	public static final int lowerN4 = 2131624280;
	/**
	 * lowerO at 2131624000 follows lowerN at 2131623999 with a step of one, even though the
	 * trailing digits roll over.
	 */
	public static final int lowerO = 2131624000;
	public static final int lowerO0 = 2131624070;
	public static final int lowerO1 = 2131624123;
	public static final int lowerO2 = 2131624176;
	public static final int lowerO3 = 2131624228;
	public static final int lowerO4 = 2131624281;
	public static final int lowerP = 2131624002;
	public static final int lowerP0 = 2131624071;
	public static final int lowerP1 = 2131624124;
	public static final int lowerP2 = 2131624177;
	public static final int lowerP3 = 2131624229;
	public static final int lowerP4 = 2131624284;
	public static final int lowerQ = 2131624005;
	public static final int lowerQ0 = 2131624072;
	public static final int lowerQ1 = 2131624125;
	public static final int lowerQ2 = 2131624178;
	public static final int lowerQ3 = 2131624230;
	public static final int lowerQ4 = 2131624286;
	public static final int lowerR = 2131624009;
	public static final int lowerR0 = 2131624073;
	public static final int lowerR1 = 2131624126;
	public static final int lowerR2 = 2131624179;
	public static final int lowerR3 = 2131624231;
	public static final int lowerR4 = 2131624287;
	public static final int lowerS = 2131624011;
	public static final int lowerS0 = 2131624074;
	public static final int lowerS1 = 2131624127;
	public static final int lowerS2 = 2131624180;
	public static final int lowerS3 = 2131624232;
	public static final int lowerS4 = 2131624288;
	public static final int lowerT = 2131624012;
	public static final int lowerT0 = 2131624075;
	public static final int lowerT1 = 2131624128;
	public static final int lowerT2 = 2131624181;
	public static final int lowerT3 = 2131624233;
	public static final int lowerT4 = 2131624289;
	public static final int lowerU = 2131624013;
	public static final int lowerU0 = 2131624076;
	public static final int lowerU1 = 2131624129;
	public static final int lowerU2 = 2131624182;
	public static final int lowerU3 = 2131624234;
	public static final int lowerU4 = 2131624290;
	public static final int lowerV = 2131624015;
	public static final int lowerV0 = 2131624077;
	public static final int lowerV1 = 2131624130;
	public static final int lowerV2 = 2131624183;
	public static final int lowerV3 = 2131624235;
	public static final int lowerV4 = 2131624291;
	public static final int lowerW = 2131624021;
	public static final int lowerW0 = 2131624078;
	public static final int lowerW1 = 2131624131;
	public static final int lowerW2 = 2131624184;
	public static final int lowerW3 = 2131624236;
	public static final int lowerW4 = 2131624292;
	public static final int lowerX = 2131624024;
	public static final int lowerX0 = 2131624079;
	public static final int lowerX1 = 2131624132;
	public static final int lowerX2 = 2131624185;
	public static final int lowerX3 = 2131624237;
	public static final int lowerX4 = 2131624294;
	public static final int lowerY = 2131624026;
	public static final int lowerY0 = 2131624080;
	public static final int lowerY1 = 2131624133;
	public static final int lowerY2 = 2131624186;
	public static final int lowerY3 = 2131624238;
	public static final int lowerY4 = 2131624295;
	/**
	 * lowerZ at 2131624027 and upperA at 2131624029 leave 2131624028 held by no field, so the two
	 * unsuffixed bands do not form one continuous range.
	 */
	public static final int lowerZ = 2131624027;
	public static final int lowerZ0 = 2131624081;
	public static final int lowerZ1 = 2131624134;
	public static final int lowerZ2 = 2131624187;
	public static final int lowerZ3 = 2131624239;
	public static final int lowerZ4 = 2131624296;
}
