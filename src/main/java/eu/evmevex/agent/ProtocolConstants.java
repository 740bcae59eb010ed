/*
 * Holds the agent's integer constants as fields of an interface, which Java makes implicitly
 * public, static and final. It has no methods or state. Classes either implement the interface to
 * use the names unqualified or write ProtocolConstants.NAME. Each field is a compile-time
 * constant, so javac copies its value into every class that reads it, and a changed number here
 * takes effect only in classes compiled again afterwards. Many groups reuse the same small
 * integers, so a bare int cannot show which group it came from; the reader must know the group
 * from context.
 */
package eu.evmevex.agent;

/**
 * Integer constants shared by the agent.
 */
public interface ProtocolConstants {

  /**
   * Each TYPE value equals the number in its name, and the sequence skips 9 and 48 to 50, so no
   * name here maps to those numbers.
   */
  int TYPE_0 = 0;
  int TYPE_1 = 1;
  int TYPE_2 = 2;
  int TYPE_3 = 3;
  int TYPE_4 = 4;
  int TYPE_5 = 5;
  int TYPE_6 = 6;
  int TYPE_7 = 7;
  int TYPE_8 = 8;
  int TYPE_10 = 10;
  int TYPE_11 = 11;
  int TYPE_12 = 12;
  int TYPE_13 = 13;
  int TYPE_14 = 14;
  int TYPE_15 = 15;
  int TYPE_16 = 16;
  int TYPE_17 = 17;
  int TYPE_18 = 18;
  int TYPE_19 = 19;
  int TYPE_20 = 20;
  int TYPE_21 = 21;
  int TYPE_22 = 22;
  int TYPE_23 = 23;
  int TYPE_24 = 24;
  int TYPE_25 = 25;
  int TYPE_26 = 26;
  int TYPE_27 = 27;
  int TYPE_28 = 28;
  int TYPE_29 = 29;
  int TYPE_30 = 30;
  int TYPE_31 = 31;
  int TYPE_32 = 32;
  int TYPE_33 = 33;
  int TYPE_34 = 34;
  int TYPE_35 = 35;
  int TYPE_36 = 36;
  int TYPE_37 = 37;
  int TYPE_38 = 38;
  int TYPE_39 = 39;
  int TYPE_40 = 40;
  int TYPE_41 = 41;
  int TYPE_42 = 42;
  int TYPE_43 = 43;
  int TYPE_44 = 44;
  int TYPE_45 = 45;
  int TYPE_46 = 46;
  int TYPE_47 = 47;
  int TYPE_51 = 51;
  int TYPE_52 = 52;
  int TYPE_53 = 53;
  int TYPE_54 = 54;
  int TYPE_55 = 55;
  int TYPE_56 = 56;
  int TYPE_57 = 57;
  int TYPE_58 = 58;
  int TYPE_59 = 59;
  int TYPE_60 = 60;
  int TYPE_61 = 61;
  int TYPE_62 = 62;
  int TYPE_63 = 63;
  int TYPE_64 = 64;
  int TYPE_65 = 65;
  int TYPE_66 = 66;
  int TYPE_67 = 67;
  int TYPE_68 = 68;
  int TYPE_69 = 69;
  int TYPE_70 = 70;
  int TYPE_71 = 71;
  int TYPE_72 = 72;
  int TYPE_73 = 73;
  int TYPE_74 = 74;
  int TYPE_75 = 75;
  int TYPE_76 = 76;
  int TYPE_77 = 77;
  int TYPE_78 = 78;
  int TYPE_79 = 79;
  int TYPE_80 = 80;
  int TYPE_81 = 81;
  int TYPE_82 = 82;
  int TYPE_83 = 83;
  int TYPE_84 = 84;
  int TYPE_85 = 85;
  int TYPE_86 = 86;
  int TYPE_87 = 87;
  int TYPE_88 = 88;
  int TYPE_89 = 89;
  int TYPE_90 = 90;
  int TYPE_91 = 91;

  /**
   * MODE and VARIANT both use 1 and 2, the same values as TYPE_1, LEVEL_1 and others, so these
   * groups are told apart only by where the value is read.
   */
  int MODE_1 = 1;
  int MODE_2 = 2;

  int VARIANT_1 = 1;
  int VARIANT_2 = 2;

  /**
   * LEVEL starts at 1 and has no entry for 0.
   */
  int LEVEL_1 = 1;
  int LEVEL_2 = 2;
  int LEVEL_3 = 3;
  int LEVEL_4 = 4;

  /**
   * 65535 is 2^16 - 1, the largest value an unsigned 16-bit field holds, and equals 2 * MAX_SHORT
   * + 1.
   */
  int MAX_UNSIGNED_SHORT = 65535;
  /**
   * These equal Integer.BYTES and Long.BYTES and repeat INT_BYTES and LONG_BYTES further down, so
   * each pair must keep the same value.
   */
  int INT_SIZE = 4;
  int LONG_SIZE = 8;
  int HEADER_SIZE = 32;
  int BUFFER_SIZE = 4104;

  /**
   * STATUS, PHASE and RESULT all cover 0 to 2, so their values are interchangeable as ints.
   */
  int STATUS_0 = 0;
  int STATUS_1 = 1;
  int STATUS_2 = 2;

  /**
   * NO_VALUE shares 0 with STATUS_0, ERROR_0 and others. The loopback value below is 127 * 2^24 +
   * 1 = 2130706433: the four octets packed into one int with the first octet highest. It stays
   * positive because that octet is below 128.
   */
  int NO_VALUE = 0;
  // 127.0.0.1 as an int
  int LOOPBACK_ADDRESS = 2130706433;
  /**
   * -1 lies outside every other group here, since all of them are zero or above.
   */
  int NOT_SET = -1;

  /**
   * COMMAND skips 47 to 49, 58 to 59, 72 to 73, 78, 93 to 94 and 97 to 103. Values 128 to 139
   * exceed 127, the largest signed Java byte, so stored in a byte they read back negative unless
   * masked with 0xFF.
   */
  int COMMAND_1 = 1;
  int COMMAND_2 = 2;
  int COMMAND_3 = 3;
  int COMMAND_4 = 4;
  int COMMAND_5 = 5;
  int COMMAND_6 = 6;
  int COMMAND_7 = 7;
  int COMMAND_8 = 8;
  int COMMAND_9 = 9;
  int COMMAND_10 = 10;
  int COMMAND_11 = 11;
  int COMMAND_12 = 12;
  int COMMAND_13 = 13;
  int COMMAND_14 = 14;
  int COMMAND_15 = 15;
  int COMMAND_16 = 16;
  int COMMAND_17 = 17;
  int COMMAND_18 = 18;
  int COMMAND_19 = 19;
  int COMMAND_20 = 20;
  int COMMAND_21 = 21;
  int COMMAND_22 = 22;
  int COMMAND_23 = 23;
  int COMMAND_24 = 24;
  int COMMAND_25 = 25;
  int COMMAND_26 = 26;
  int COMMAND_27 = 27;
  int COMMAND_28 = 28;
  int COMMAND_29 = 29;
  int COMMAND_30 = 30;
  int COMMAND_31 = 31;
  int COMMAND_32 = 32;
  int COMMAND_33 = 33;
  int COMMAND_34 = 34;
  int COMMAND_35 = 35;
  int COMMAND_36 = 36;
  int COMMAND_37 = 37;
  int COMMAND_38 = 38;
  int COMMAND_39 = 39;
  int COMMAND_40 = 40;
  int COMMAND_41 = 41;
  int COMMAND_42 = 42;
  int COMMAND_43 = 43;
  int COMMAND_44 = 44;
  int COMMAND_45 = 45;
  int COMMAND_46 = 46;
  int COMMAND_50 = 50;
  int COMMAND_51 = 51;
  int COMMAND_52 = 52;
  int COMMAND_53 = 53;
  int COMMAND_54 = 54;
  int COMMAND_55 = 55;
  int COMMAND_56 = 56;
  int COMMAND_57 = 57;
  int COMMAND_60 = 60;
  int COMMAND_61 = 61;
  int COMMAND_62 = 62;
  int COMMAND_63 = 63;
  int COMMAND_64 = 64;
  int COMMAND_65 = 65;
  int COMMAND_66 = 66;
  int COMMAND_67 = 67;
  int COMMAND_68 = 68;
  int COMMAND_69 = 69;
  int COMMAND_70 = 70;
  int COMMAND_71 = 71;
  int COMMAND_74 = 74;
  int COMMAND_75 = 75;
  int COMMAND_76 = 76;
  int COMMAND_77 = 77;
  int COMMAND_79 = 79;
  int COMMAND_80 = 80;
  int COMMAND_81 = 81;
  int COMMAND_82 = 82;
  int COMMAND_83 = 83;
  int COMMAND_84 = 84;
  int COMMAND_85 = 85;
  int COMMAND_86 = 86;
  int COMMAND_87 = 87;
  int COMMAND_88 = 88;
  int COMMAND_89 = 89;
  int COMMAND_90 = 90;
  int COMMAND_91 = 91;
  int COMMAND_92 = 92;
  int COMMAND_95 = 95;
  int COMMAND_96 = 96;
  int COMMAND_104 = 104;
  int COMMAND_105 = 105;
  int COMMAND_106 = 106;
  int COMMAND_107 = 107;
  int COMMAND_108 = 108;
  int COMMAND_109 = 109;
  int COMMAND_110 = 110;
  int COMMAND_111 = 111;
  int COMMAND_112 = 112;
  int COMMAND_113 = 113;
  int COMMAND_114 = 114;
  int COMMAND_115 = 115;
  int COMMAND_116 = 116;
  int COMMAND_117 = 117;
  int COMMAND_118 = 118;
  int COMMAND_119 = 119;
  int COMMAND_120 = 120;
  int COMMAND_121 = 121;
  int COMMAND_122 = 122;
  int COMMAND_123 = 123;
  int COMMAND_124 = 124;
  int COMMAND_125 = 125;
  int COMMAND_126 = 126;
  int COMMAND_127 = 127;
  int COMMAND_128 = 128;
  int COMMAND_129 = 129;
  int COMMAND_130 = 130;
  int COMMAND_131 = 131;
  int COMMAND_132 = 132;
  int COMMAND_133 = 133;
  int COMMAND_134 = 134;
  int COMMAND_135 = 135;
  int COMMAND_136 = 136;
  int COMMAND_137 = 137;
  int COMMAND_138 = 138;
  int COMMAND_139 = 139;

  int DEFAULT_TIMEOUT = 2000;

  /**
   * Each flag is a distinct single bit, so they combine with OR: FLAG_HIGH | FLAG_LOW = 5, and (5
   * & FLAG_MIDDLE) is 0. FLAGS_NONE is 0 and leaves any combination unchanged.
   */
  int FLAGS_NONE = 0;
  int FLAG_HIGH = 4;
  int FLAG_MIDDLE = 2;
  int FLAG_LOW = 1;

  int PHASE_0 = 0;
  int PHASE_1 = 1;
  int PHASE_2 = 2;

  int RESULT_0 = 0;
  int RESULT_1 = 1;
  int RESULT_2 = 2;

  /**
   * EVENT runs without a gap from 0 to 53, then jumps to 100 and 101.
   */
  int EVENT_0 = 0;
  int EVENT_1 = 1;
  int EVENT_2 = 2;
  int EVENT_3 = 3;
  int EVENT_4 = 4;
  int EVENT_5 = 5;
  int EVENT_6 = 6;
  int EVENT_7 = 7;
  int EVENT_8 = 8;
  int EVENT_9 = 9;
  int EVENT_10 = 10;
  int EVENT_11 = 11;
  int EVENT_12 = 12;
  int EVENT_13 = 13;
  int EVENT_14 = 14;
  int EVENT_15 = 15;
  int EVENT_16 = 16;
  int EVENT_17 = 17;
  int EVENT_18 = 18;
  int EVENT_19 = 19;
  int EVENT_20 = 20;
  int EVENT_21 = 21;
  int EVENT_22 = 22;
  int EVENT_23 = 23;
  int EVENT_24 = 24;
  int EVENT_25 = 25;
  int EVENT_26 = 26;
  int EVENT_27 = 27;
  int EVENT_28 = 28;
  int EVENT_29 = 29;
  int EVENT_30 = 30;
  int EVENT_31 = 31;
  int EVENT_32 = 32;
  int EVENT_33 = 33;
  int EVENT_34 = 34;
  int EVENT_35 = 35;
  int EVENT_36 = 36;
  int EVENT_37 = 37;
  int EVENT_38 = 38;
  int EVENT_39 = 39;
  int EVENT_40 = 40;
  int EVENT_41 = 41;
  int EVENT_42 = 42;
  int EVENT_43 = 43;
  int EVENT_44 = 44;
  int EVENT_45 = 45;
  int EVENT_46 = 46;
  int EVENT_47 = 47;
  int EVENT_48 = 48;
  int EVENT_49 = 49;
  int EVENT_50 = 50;
  int EVENT_51 = 51;
  int EVENT_52 = 52;
  int EVENT_53 = 53;
  int EVENT_100 = 100;
  int EVENT_101 = 101;

  /**
   * ERROR runs from 0 to 11, then jumps to 90 and 91.
   */
  int ERROR_0 = 0;
  int ERROR_1 = 1;
  int ERROR_2 = 2;
  int ERROR_3 = 3;
  int ERROR_4 = 4;
  int ERROR_5 = 5;
  int ERROR_6 = 6;
  int ERROR_7 = 7;
  int ERROR_8 = 8;
  int ERROR_9 = 9;
  int ERROR_10 = 10;
  int ERROR_11 = 11;
  int ERROR_90 = 90;
  int ERROR_91 = 91;

  /**
   * MAX_BLOCK_SIZE is 64 * KILOBYTE = 65536, one more than MAX_UNSIGNED_SHORT, so it does not fit
   * an unsigned 16-bit field, while MIN_BLOCK_SIZE 40 does.
   */
  int KILOBYTE = 1024;
  int MAX_BLOCK_SIZE = 65536;
  int MIN_BLOCK_SIZE = 40;
  int MAX_SHORT = 32767;
  /**
   * These three limits equal BYTE_LIMIT, 255 or 0xFF, the largest unsigned byte, so a length up to
   * them fits in one unsigned byte.
   */
  int NAME_LENGTH_LIMIT = 255;
  int VALUE_LENGTH_LIMIT = 255;
  int TITLE_LENGTH_LIMIT = 255;
  int STACK_DEPTH_LIMIT = 16;
  int THREAD_LIMIT = 64;
  int CLASS_LIMIT = 1024;
  int METHOD_LIMIT = 512;
  int FIELD_LIMIT = 1024;
  int PERCENT_LIMIT = 99;
  int LINE_LENGTH_LIMIT = 2048;
  int RETRY_LIMIT = 99;
  /**
   * Multiplying seconds by this gives milliseconds, for example 3 * 1000 = 3000.
   */
  int MILLIS_PER_SECOND = 1000;
  int FIRST_INDEX = 0;
  int PROPERTY_LIMIT = 32;
  int PATH_LENGTH_LIMIT = 2048;
  int BYTE_LIMIT = 255;
  int MODULE_LIMIT = 12;

  /**
   * INDEX_0 equals FIRST_INDEX, and the group runs from 0 to 10 with no gap.
   */
  int INDEX_0 = 0;
  int INDEX_1 = 1;
  int INDEX_2 = 2;
  int INDEX_3 = 3;
  int INDEX_4 = 4;
  int INDEX_5 = 5;
  int INDEX_6 = 6;
  int INDEX_7 = 7;
  int INDEX_8 = 8;
  int INDEX_9 = 9;
  int INDEX_10 = 10;

  /**
   * PROPERTY, CATEGORY, REASON, FEATURE and METRIC each start at 1 and run without gaps.
   */
  int PROPERTY_1 = 1;
  int PROPERTY_2 = 2;
  int PROPERTY_3 = 3;
  int PROPERTY_4 = 4;
  int PROPERTY_5 = 5;
  int PROPERTY_6 = 6;
  int PROPERTY_7 = 7;
  int PROPERTY_8 = 8;
  int PROPERTY_9 = 9;
  int PROPERTY_10 = 10;
  int PROPERTY_11 = 11;
  int PROPERTY_12 = 12;
  int PROPERTY_13 = 13;
  int PROPERTY_14 = 14;
  int PROPERTY_15 = 15;
  int PROPERTY_16 = 16;
  int PROPERTY_17 = 17;
  int PROPERTY_18 = 18;
  int PROPERTY_19 = 19;
  int PROPERTY_20 = 20;
  int PROPERTY_21 = 21;
  int PROPERTY_22 = 22;
  int PROPERTY_23 = 23;
  int PROPERTY_24 = 24;
  int PROPERTY_25 = 25;
  int PROPERTY_26 = 26;
  int PROPERTY_27 = 27;
  int PROPERTY_28 = 28;
  int PROPERTY_29 = 29;
  int PROPERTY_30 = 30;
  int PROPERTY_31 = 31;
  int PROPERTY_32 = 32;
  int PROPERTY_33 = 33;
  int PROPERTY_34 = 34;
  int PROPERTY_35 = 35;

  /**
   * The eight SLOT values 0 to 7 fit in three bits; the largest equals STATE_MASK.
   */
  int SLOT_0 = 0;
  int SLOT_1 = 1;
  int SLOT_2 = 2;
  int SLOT_3 = 3;
  int SLOT_4 = 4;
  int SLOT_5 = 5;
  int SLOT_6 = 6;
  int SLOT_7 = 7;

  int CATEGORY_1 = 1;
  int CATEGORY_2 = 2;
  int CATEGORY_3 = 3;
  int CATEGORY_4 = 4;
  int CATEGORY_5 = 5;
  int CATEGORY_6 = 6;
  int CATEGORY_7 = 7;
  int CATEGORY_8 = 8;
  int CATEGORY_9 = 9;

  int REASON_1 = 1;
  int REASON_2 = 2;
  int REASON_3 = 3;
  int REASON_4 = 4;
  int REASON_5 = 5;
  int REASON_6 = 6;
  int REASON_7 = 7;
  int REASON_8 = 8;
  int REASON_9 = 9;
  int REASON_10 = 10;
  int REASON_11 = 11;
  int REASON_12 = 12;

  int FEATURE_1 = 1;
  int FEATURE_2 = 2;
  int FEATURE_3 = 3;
  int FEATURE_4 = 4;
  int FEATURE_5 = 5;
  int FEATURE_6 = 6;
  int FEATURE_7 = 7;
  int FEATURE_8 = 8;
  int FEATURE_9 = 9;
  int FEATURE_10 = 10;
  int FEATURE_11 = 11;
  int FEATURE_12 = 12;
  int FEATURE_13 = 13;
  int FEATURE_14 = 14;
  int FEATURE_15 = 15;
  int FEATURE_16 = 16;
  int FEATURE_17 = 17;
  int FEATURE_18 = 18;
  int FEATURE_19 = 19;
  int FEATURE_20 = 20;
  int FEATURE_21 = 21;

  int METRIC_1 = 1;
  int METRIC_2 = 2;
  int METRIC_3 = 3;
  int METRIC_4 = 4;
  int METRIC_5 = 5;
  int METRIC_6 = 6;
  int METRIC_7 = 7;
  int METRIC_8 = 8;
  int METRIC_9 = 9;
  int METRIC_10 = 10;
  int METRIC_11 = 11;
  int METRIC_12 = 12;
  int METRIC_13 = 13;
  int METRIC_14 = 14;
  int METRIC_15 = 15;
  int METRIC_16 = 16;
  int METRIC_17 = 17;
  int METRIC_18 = 18;
  int METRIC_19 = 19;
  int METRIC_20 = 20;
  int METRIC_21 = 21;
  int METRIC_22 = 22;
  int METRIC_23 = 23;
  int METRIC_24 = 24;
  int METRIC_25 = 25;
  int METRIC_26 = 26;

  /**
   * 12 + 4 = 16, so a 4-bit field shifted left by TAG_SHIFT fills bits 12 to 15, the top of a
   * 16-bit value no larger than MAX_UNSIGNED_SHORT.
   */
  int TAG_BITS = 4;
  int TAG_SHIFT = 12;
  int SHORT_BYTES = 2;
  int INT_BYTES = 4;
  int LONG_BYTES = 8;
  int FIELD_COUNT = 6;
  int FIRST_VERSION = 1;
  int SECOND_VERSION = 2;
  int EXTRA_FIELD_COUNT = 9;
  int ENABLED = 1;
  int OFF = 0;
  int ON = 1;
  int CHECKSUM_SHIFT = 13;
  /**
   * CHECKSUM_BYTES equals SHORT_BYTES, both 2.
   */
  int CHECKSUM_BYTES = 2;
  int NAME_SHIFT = 10;
  int NAME_START = 0;
  /**
   * A three-bit field spans (1 << 3) - 1 = 7 as its largest value, the same as STATE_MASK.
   */
  int KIND_BITS = 3;
  int KIND_SHIFT = 5;
  int KIND_MASK_SHIFT = 11;
  int STATE_BITS = 3;
  /**
   * STATE_MASK equals (1 << STATE_BITS) - 1 = 7, so x & STATE_MASK keeps the low three bits, for
   * example 13 & 7 = 5. Changing STATE_BITS without this mask breaks that match.
   */
  int STATE_MASK = 7;

}
