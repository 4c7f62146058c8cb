/*
 * Integer constants shared by the app: one SCRIPTLIMIT value, plus two groups, FPACKET and
 * DPACKET, each holding a READ value and NEED values with version-like suffixes.
 */
package com.gartalin.rxpad;

public class constants {

    public static final int SCRIPTLIMIT = 100;

    public static final class FPACKET
        {
        public static final int READ        = 1250;
        public static final int NEED_1_00   = 169;
        public static final int NEED_1_03   = 354;
        public static final int NEED_1_04   = 356;
        }

    public static final class DPACKET
        {
        public static final int READ        = 50;
        public static final int NEED_1_00   = 10;
        public static final int NEED_1_04   = 12;
        }

	}
