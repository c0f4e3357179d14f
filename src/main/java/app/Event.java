/*
 * Wraps one event row, given as a map of RsEvent.COLUMN values, and turns it into display text and
 * an inline HTML style. The constructor resolves the numeric EvType column to a TYPE constant.
 * createEventText(Language) then fills description, location, comment and user from the type, the
 * task column and the Field/Text columns; until it runs, the text getters return "". TYPE's
 * classifiers (person, access, burglar) decide which columns become the user and the location. The
 * row is read-only: reads come from the map and setObject throws.
 */
package app;

import Utils.DbColumn;
import Utils.DinecRS;
import Utils.Language;
import Utils.log.LOG;

import java.util.Calendar;
import java.util.EnumMap;

import org.apache.log4j.Logger;

public class Event extends DinecRS {

	/**
	 * Resolved once in the constructor; null when the row has no EvType column.
	 */
	final TYPE type;
	/**
	 * Column values of the row; getObject serves every column lookup from this map, and the map is
	 * held as given, not copied.
	 */
	EnumMap<RsEvent.COLUMN,Object> map;
	/**
	 * description, comment, location and style stay null until createEventText assigns them; the
	 * public getters turn null into "".
	 */
	String description;
	String comment;
	String location;
	String style;

	/**
	 * Event codes as stored in the EvType column. Codes are grouped by range: 0-14 PC, 32-50
	 * system, 64-75 unit, 96-119 the DC group, 128 and up access control. Some numbers in those
	 * ranges have no constant.
	 */
	enum TYPE {
		EV_UNKNOW_EVENT_TYPE(0),
		EV_PC_OPEN_INSTALLATION(1),
		EV_PC_CLOSE_INSTALLATION(2),
		EV_PC_LOG_IN(3),
		EV_PC_LOG_OUT(4),
		EV_PC_REBURNFLASH(5),
		EV_PC_DBM5100_ONLINE(6),
		EV_PC_DBM5100_UNREACH(7),
		EV_PC_DINCLOCK_ONLINE(9),
		EV_PC_DBM5100_OFFLINE(10),
		EV_PC_EVENTBUFOVERFLOW(11),
		EV_PC_DINCLOCK_OFFLINE(12),
		EV_PC_EVENTS_CLEARED(13),
		EV_PC_LOGIN_FAILED(14),
	// evenement systeme
		EV_SYS_POWER_ON(32),
		EV_SYS_POWER_OFF(33),
		EV_SYS_SET_CLOCK(34),
		EV_SYS_CLEAR_MEMORY(35),
		EV_SYS_EMERGENCY(36),
		EV_SYS_TASK_STARTED(37),
		EV_SYS_SUPPLY_FAIL(38),
		EV_SYS_BATTERY_FAIL(39),
		EV_SYS_DBM5100_TAMPER(40),
		EV_SYS_PC_OFFLINE(42),
		EV_AL_GLOBAL_ACK(43),
		EV_AL_TEST_PROFILE(44),
		EV_SYS_LINE_TEST(45),
		EV_SYS_INTERNAL_ERROR(46),
		EV_SYS_MODEM_ERROR(47),
		EV_SYS_DISPATCHING_OFFLINE(48),
		EV_SYS_CONSOLE_OFFLINE(49),
		EV_SYS_CONSOLE_ONLINE(50),
	// evenement unitegre
		EV_UT_MODULE_OFFLINE(64),
		EV_UT_MODULE_ONLINE(65),
		EV_UT_DINERR(66),
		EV_UT_RUN(67),
		EV_UT_STOP(68),
		EV_UT_MRSIO_EVENT(69),
		EV_UT_ALARM(70),
		EV_UT_MESSAGE(71),
		EV_UT_SMS_SENT(72),
		EV_UT_SMSVAR_CHANGED(73),
		EV_UT_LOG_FULL(74),
		EV_UT_ALARM_EXT(75),    // signalisation alarme externe
		// evenement dincol
		EV_DC_COMM_ERROR(96),
		EV_DC_DEVICE_OFFLINE(97),
		EV_DC_DEVICE_ONLINE(98),
		EV_DC_MAINT_IN(99),
		EV_DC_MAINT_OUT(100),
		EV_DC_INHIBIT(101),
		EV_DC_RECORD(102),
		EV_DC_REMIND(103),
		EV_DC_PROTCONV_OFFLINE(104),
		EV_DC_PROTCONV_ONLINE(105),
		EV_DC_MIPCONV_TAMPER(106),
		EV_DC_COMM_MAINT(107),
		EV_DC_TEST1(108),
		EV_DC_TEMP_AL(112),
		EV_DC_TEMP_AH(113),
		EV_DC_TEMP_AHH(114),
		EV_DC_AI_AL(115),
		EV_DC_AI_AH(116),
		EV_DC_DI_ALARM(117),
		EV_DC_ALARM_SABOTAGE(118),
		EV_DC_ALARM_DDX(119),
		// evenement acces
		EV_AC_DOOR_OPEN_TZ(128),  // La porte est configure uniquement pour déverouiller à certaines plages horaires
		EV_AC_EVERYBODY_NEUTRAL(129),
		EV_AC_DOOR_ONLINE(130),
		EV_AC_GENERAL_APB(131),
		EV_AC_COMM_ERR(132),
		EV_AC_LB_ERROR(133),
		EV_AC_UNLOCK_PC(134),  // Derverouiller la porte par Pc
		EV_AC_LB_ONLINE(135),   //lecteur interne b
		EV_AC_SET_STATUS(136),
		EV_AC_DOOR_RESET(137),
		EV_AC_GUARDTOUR_START(139),
		EV_AC_GUARDTOUR_STOP(140),
		EV_AC_BURGLAR_SET_UNSET(141),
		EV_AC_BURGLAR_DETECTION(142),
		EV_AC_BURGLAR_FAIL_TO_SET(143),
		EV_AC_DETECTOR_EXCLUDED(144),
		EV_AC_BURGLAR_ALARM_END(145),
		EV_AC_BURGLAR_RESET(146),
		EV_AC_CRISIS(147),
		EV_AC_BURGLAR_ENTRY(148),
		EV_AC_RESET_CNT(149), // reset compteur
		EV_AC_SET_CNT(150), // fixer compteur
		EV_AC_BURGLAR_MAINTENANCE(151),
		EV_AC_DETECTOR_MAINTENANCE(152),
		EV_AC_DINLINK_INFO(153),
		EV_AC_DOOR_MAINTENANCE(154),
		EV_AC_DISABLING_USER_DT(155), // deshabitilation temporaire via DinTalk
		EV_AC_RESET_REST_TIME(156),
		EV_AC_DINCLOCK_MISSION(157),

	// acces autorisee Controle d'acces
		EV_AC_ALLOWED(160),
		EV_AC_BPSL(161),
		EV_AC_ALLOWED_AREA_ERR(162),
		EV_AC_REQUEST_OPEN(163),
		EV_AC_OPEN_PC(164),
		EV_AC_ALLOWED_PC(165),  // open by pc
		EV_AC_TOGGLE_ON(166),  // toggle opened
		EV_AC_TOGGLE_OFF(167), // toggle closed
		EV_AC_FUNCTION (169),
		EV_AC_GUARDTOUR_OK(170),
	// acces deniee Controle d'acces
		EV_AC_DENIED_DOOR(176),
		EV_AC_ISO2_EXPIRED(177),
		EV_AC_ISO2_FORMAT(178),
		EV_AC_UNKNOWN_CODE(179),
		EV_AC_USER_DISABLED(180),
		EV_AC_OUT_VALIDITY_PERIOD(181),
		EV_AC_BAD_COMBINATION(182),
		EV_AC_DENIED_HOUR(183),
		EV_AC_NEVER_OPENED(184),
		EV_AC_APB(185),
		EV_AC_DOOR_CLOSED(186),
		EV_AC_DENIED_PC(187), // Denied by Host: droit insuffisant
		_EV_AC_BAD_READER(188),
		EV_AC_DENIED_DAY(189),
		EV_AC_NO_VEHICLE(190),
		EV_AC_NO_MORE_UNITS(191),
		EV_AC_MAX_UNITS(192),
		EV_AC_TIMED_APB(193),
		EV_AC_HOST_OFFLINE(194),
		EV_AC_DENIED_CRISIS(195),
		EV_AC_IN_TREATMENT(196),
		EV_AC_DENIED_HOL(197),
		EV_AC_DISABLED_DINTALK(198), // desactiver par DinTalk
		EV_AC_REST_TOO_SHORT(199),
		EV_AC_BADGE_LOST(200),
	// Alarme sur porte
		EV_AC_POTL(208),
		EV_AC_BREAK_IN(209),
		EV_AC_DOOR_TAMPER(210),
		EV_AC_READER_TAMPER(211),
		EV_AC_ALARM_UNKNOWN_CODE(212),
		EV_AC_DOOR_OFFLINE(213),
		EV_AC_LB_OFFLINE(214),
		EV_AC_DOOR_SUPPLY_FAIL(216), // alim ou batt defaut
		EV_AC_GUARDTOUR_BADDOOR (217), // La porte n'appartient pas a la surveillance
		EV_AC_GUARDTOUR_TIMEOUT(218),
		EV_AC_GUARDTOUR_FATAL(219),
		EV_AC_BURGLAR_ALARM_INTRUS(220),
		EV_AC_BURGLAR_ALARM_24H(221),
		EV_AC_BURGLAR_AGRESSION(222),

	;
		private final int type;

		TYPE(int type) {
			this.type = type;
		}

		/**
		 * Linear scan over all constants. A code with no constant, such as 8 or 41, logs a warning
		 * and maps to EV_UNKNOW_EVENT_TYPE, so the result is never null.
		 */
		static TYPE get(int type) {
			for (TYPE t:values())
				if ( t.type == type)
					return t;
			Logger.getLogger(LOG.STANDARD).warn("Unknown event type: " + type);
			return EV_UNKNOW_EVENT_TYPE;
		}

		boolean isPersonEvent() {
			return isPersonEvent(this);
		}

		/**
		 * True for access types tied to a person; createEventText then takes the user name from
		 * Text1 for task 1 rows.
		 */
		static boolean isPersonEvent(TYPE type) {
			switch ( type ) {
				case EV_AC_ALLOWED:
				case EV_AC_ALLOWED_AREA_ERR:
				case EV_AC_DENIED_DOOR:
				case EV_AC_DENIED_HOUR:
				case EV_AC_DENIED_DAY:
				case EV_AC_DENIED_HOL:
				case EV_AC_USER_DISABLED:
				case EV_AC_DISABLED_DINTALK:
				case EV_AC_DISABLING_USER_DT:
				case EV_AC_OUT_VALIDITY_PERIOD:
				case EV_AC_BAD_COMBINATION:
				case EV_AC_NEVER_OPENED:
				case EV_AC_APB:
				case EV_AC_DOOR_CLOSED:
				case EV_AC_REQUEST_OPEN:
				case EV_AC_ALLOWED_PC:
				case EV_AC_DENIED_PC:
				case EV_AC_DENIED_CRISIS:
				case EV_AC_IN_TREATMENT:
				case EV_AC_SET_STATUS:
				case EV_AC_TOGGLE_ON:
				case EV_AC_TOGGLE_OFF:
				case EV_AC_NO_VEHICLE:
				case EV_AC_NO_MORE_UNITS:
				case EV_AC_MAX_UNITS:
				case EV_AC_RESET_CNT:
				case EV_AC_SET_CNT:
				case EV_AC_TIMED_APB:
				case EV_AC_HOST_OFFLINE:
				case EV_AC_FUNCTION:
				case EV_AC_GUARDTOUR_START:
				case EV_AC_GUARDTOUR_STOP:
				case EV_AC_GUARDTOUR_OK:
				case EV_AC_GUARDTOUR_BADDOOR:
				case EV_AC_GUARDTOUR_TIMEOUT:
				case EV_AC_GUARDTOUR_FATAL:
				case EV_AC_BURGLAR_SET_UNSET:
				case EV_AC_BURGLAR_RESET:
				case EV_AC_REST_TOO_SHORT:
				case EV_AC_RESET_REST_TIME:
				case EV_AC_BADGE_LOST:
				case EV_AC_DINCLOCK_MISSION:
					return true;
			};
			return false;
		}

		int isAccessEvent() {
			return isAccessEvent(this);
		}
		/**
		 * Returns 0, 1 or 2, not a boolean. 1 means createEventText sets the location from Text2
		 * plus a side comment from bit 0 of Field3. 2 means location only. 0 means neither.
		 * EV_SYS_EMERGENCY is the one non-access type in class 2.
		 */
		static int isAccessEvent(TYPE type) {
			switch ( type ) {
				case EV_AC_ALLOWED:
				case EV_AC_ALLOWED_AREA_ERR:
				case EV_AC_DENIED_DOOR:
				case EV_AC_DENIED_HOUR:
				case EV_AC_DENIED_DAY:
				case EV_AC_DENIED_HOL:
				case EV_AC_USER_DISABLED:
				case EV_AC_DISABLED_DINTALK:
				case EV_AC_OUT_VALIDITY_PERIOD:
				case EV_AC_BAD_COMBINATION:
				case EV_AC_NEVER_OPENED:
				case EV_AC_APB:
				case EV_AC_DOOR_CLOSED:
				case EV_AC_REQUEST_OPEN:
				case EV_AC_ALLOWED_PC:
				case EV_AC_DENIED_PC:
				case EV_AC_DENIED_CRISIS:
				case EV_AC_TOGGLE_ON:
				case EV_AC_TOGGLE_OFF:
				case EV_AC_NO_MORE_UNITS:
				case EV_AC_MAX_UNITS:
				case EV_AC_TIMED_APB:
				case EV_AC_HOST_OFFLINE:
				case EV_AC_FUNCTION:
				case EV_AC_GUARDTOUR_OK:
				case EV_AC_GUARDTOUR_BADDOOR:
				case EV_AC_REST_TOO_SHORT:
				case EV_AC_BADGE_LOST:
				case EV_AC_UNKNOWN_CODE:
				case EV_AC_ALARM_UNKNOWN_CODE:
				case EV_AC_LB_ONLINE:
				case EV_AC_LB_OFFLINE:
				case EV_AC_ISO2_EXPIRED:
				case EV_AC_ISO2_FORMAT:
				case EV_AC_READER_TAMPER:
				case EV_AC_LB_ERROR:
					return 1;
				case EV_AC_NO_VEHICLE:
				case EV_AC_GUARDTOUR_TIMEOUT:
				case EV_AC_GUARDTOUR_FATAL:
				case EV_AC_DOOR_OPEN_TZ:
				case EV_AC_BREAK_IN:
				case EV_AC_BPSL:
				case EV_AC_DOOR_TAMPER:
				case EV_AC_OPEN_PC:
				case EV_AC_DOOR_ONLINE:
				case EV_AC_DOOR_OFFLINE:
				case EV_AC_UNLOCK_PC:
				case EV_AC_POTL:
				case EV_AC_DOOR_SUPPLY_FAIL:
				case EV_AC_DOOR_MAINTENANCE:
				case EV_AC_COMM_ERR:
				case EV_AC_DOOR_RESET:
				case EV_SYS_EMERGENCY: // c'est une alarme generale de sortie de secours
					return 2;
			};
			return 0;
		}


		boolean isBurglarEvent() {
			return isBurglarEvent(this);
		}
		/**
		 * Burglar types take their location from Text2 in createEventText, whatever their access
		 * class.
		 */
		static boolean isBurglarEvent(TYPE type ) {
			switch (type) {
				case EV_AC_BURGLAR_SET_UNSET:
				case EV_AC_BURGLAR_RESET:
				case EV_AC_BURGLAR_DETECTION:
				case EV_AC_BURGLAR_FAIL_TO_SET:
				case EV_AC_DETECTOR_EXCLUDED:
				case EV_AC_BURGLAR_ALARM_INTRUS:
				case EV_AC_BURGLAR_ALARM_24H:
				case EV_AC_BURGLAR_AGRESSION:
				case EV_AC_BURGLAR_ALARM_END:
				case EV_AC_DETECTOR_MAINTENANCE:
				case EV_AC_BURGLAR_MAINTENANCE:
				case EV_AC_BURGLAR_ENTRY:
					return true;
			}
			return false;
		}

	}

	/**
	 * Set only by createEventText, for person events or from getBurglarUser; getUser reports ""
	 * while null.
	 */
	String user=null;
	/**
	 * When true, createEventText puts fixed placeholder wording in place of some column-derived
	 * parts: Text3, the burglar user and the Field3 state. Nothing in this class sets it.
	 */
	boolean bDemo=false;

	/**
	 * The EvType column may hold any object that DinecRS.getInt accepts; an absent column leaves
	 * type null instead of the unknown constant.
	 */
	public Event(EnumMap<RsEvent.COLUMN,Object> map) {
		this.map = map;

		Object o = map.get(RsEvent.COLUMN.EvType);
		type = o!=null ? TYPE.get(DinecRS.getInt(o)) : null;
	}

	public Calendar getDateTime() {
		return getCalendar(RsEvent.COLUMN.EvDateTime);
	}
	/**
	 * Returns the Operator column's toString(), or "" when the column is absent.
	 */
	public String getOperator() {
		Object o=map.get(RsEvent.COLUMN.Operator);
		if ( o == null )
			return "";
		return o.toString();
	}
	public String getUser() {
		if ( user != null)
			return user;
		return "";
	}

	TYPE getType() {
		return type;
	}

	// origine du reglage de l'horloge (Field1 de EV_SYS_SET_CLOCK)
	static final int SC_POWER_ON = 0;
	static final int SC_BIOS = 1;
	static final int SC_HOST = 2;
	static final int SC_SUMMER_WINTER = 3;
	static final int SC_WINTER_SUMMER = 4;
	public int getAlType() {
		return getInt(RsEvent.COLUMN.AlType);
	}

	public int getField3() {
		return getInt(RsEvent.COLUMN.Field3);
	}

	/**
	 * A style already stored wins. Only createEventText stores one (for failed or errored
	 * EV_AC_DINLINK_INFO), so calling it first changes what this returns. The result is a ready
	 * HTML attribute such as "style='color:blue'". Types matched by neither switch, e.g.
	 * EV_PC_OPEN_INSTALLATION, give "".
	 */
	public String getStyle() {
		if ( style != null )
			return style;

		// This first switch gives a few system and alarm types their colour before the broader
		// mapping below runs; the default break passes every other type on to it.
		switch( getType() )
		{
		// evenement système
			case EV_AL_TEST_PROFILE:
			case EV_SYS_CONSOLE_ONLINE:
			case EV_AL_GLOBAL_ACK:
				return "style='color:magenta'";
				// evenement systeme
			case EV_SYS_POWER_ON:
			case EV_SYS_POWER_OFF:
			case EV_SYS_SET_CLOCK:
			case EV_SYS_CLEAR_MEMORY:
			case EV_SYS_TASK_STARTED:
				return "style='color:blue'";

			default :
				break;
		};

		// The second switch maps the remaining types. Green is for granted access and messages,
		// blue for refusals and treatment, red on yellow for alarms and offline states, magenta
		// for status and maintenance.
		switch(getType())
		{
			// Evenements acces
			case EV_AC_ALLOWED:
			case EV_AC_ALLOWED_AREA_ERR:
			case EV_AC_ALLOWED_PC: // open by pc
			case EV_AC_TOGGLE_ON:  // toggle opened
			case EV_AC_TOGGLE_OFF: // toggle closed
			case EV_AC_FUNCTION:
			case EV_AC_GUARDTOUR_OK:
			case EV_AC_BPSL:
			case EV_AC_OPEN_PC:

			case EV_UT_MESSAGE:
			case EV_UT_SMSVAR_CHANGED:
				return "style='color:green'";

			case EV_AC_IN_TREATMENT:
			case EV_AC_DENIED_DOOR:
			case EV_AC_DENIED_HOUR:
			case EV_AC_DENIED_DAY:
			case EV_AC_DENIED_HOL:
			case EV_AC_USER_DISABLED:
			case EV_AC_DISABLED_DINTALK:
			case EV_AC_OUT_VALIDITY_PERIOD:
			case EV_AC_BAD_COMBINATION:
			case EV_AC_NEVER_OPENED:
			case EV_AC_APB:
			case EV_AC_DOOR_CLOSED:
			case EV_AC_DENIED_PC:
			case EV_AC_DENIED_CRISIS:
			case EV_AC_NO_VEHICLE:
			case EV_AC_NO_MORE_UNITS:
			case EV_AC_MAX_UNITS:
			case EV_AC_TIMED_APB:
			case EV_AC_HOST_OFFLINE:
			case EV_AC_REST_TOO_SHORT:
			case EV_AC_UNKNOWN_CODE:
			case EV_AC_ISO2_EXPIRED:
			case EV_AC_ISO2_FORMAT:
			case EV_AC_REQUEST_OPEN:
			case EV_PC_EVENTS_CLEARED:
			case EV_SYS_EMERGENCY:
				return "style='color:blue'";

			case EV_AC_GUARDTOUR_BADDOOR:
			case EV_AC_GUARDTOUR_TIMEOUT :
			case EV_AC_GUARDTOUR_FATAL:
			case EV_AC_BADGE_LOST:
			case EV_AC_ALARM_UNKNOWN_CODE: //Alarm code unknown – Lecture badge dans un lecteur callé en alarme
			case EV_AC_LB_OFFLINE:
			case EV_AC_READER_TAMPER:
			case EV_AC_BREAK_IN: //Robbery attack or disabled door dans lecteur callé en alarme
			case EV_AC_DOOR_TAMPER:
			case EV_AC_DOOR_OFFLINE:
			case EV_AC_POTL:
			case EV_AC_DOOR_SUPPLY_FAIL:
			case EV_AC_BURGLAR_ALARM_INTRUS:
			case EV_AC_BURGLAR_ALARM_24H:
			case EV_AC_BURGLAR_AGRESSION:
			case EV_PC_DBM5100_OFFLINE:

			case EV_PC_EVENTBUFOVERFLOW:
			case EV_PC_LOGIN_FAILED:
			case EV_SYS_SUPPLY_FAIL:
			case EV_SYS_BATTERY_FAIL:
			case EV_SYS_DBM5100_TAMPER:
			case EV_SYS_PC_OFFLINE:
			case EV_SYS_INTERNAL_ERROR:
			case EV_SYS_CONSOLE_OFFLINE:
			case EV_PC_DINCLOCK_OFFLINE:
			case EV_SYS_MODEM_ERROR:

			case EV_UT_MODULE_OFFLINE:
			case EV_UT_ALARM:
			case EV_UT_ALARM_EXT: // signalisation alarme externe
			case EV_UT_DINERR:
			case EV_UT_LOG_FULL:

			case EV_DC_DEVICE_OFFLINE:
			case EV_DC_PROTCONV_OFFLINE:
				return "style='background-color:red;color:yellow'";

			case EV_AC_BURGLAR_DETECTION:
			case EV_AC_DETECTOR_EXCLUDED:
			case EV_AC_BURGLAR_SET_UNSET:
			case EV_AC_BURGLAR_ALARM_END:
			case EV_AC_BURGLAR_RESET:
			case EV_AC_RESET_REST_TIME:
			case EV_AC_DINCLOCK_MISSION:
			case EV_AC_LB_ONLINE:  // lecteur interne b
			case EV_AC_LB_ERROR: // lecteur interne b
			case EV_AC_DISABLING_USER_DT:
			case EV_AC_SET_STATUS:
			case EV_AC_GUARDTOUR_START:
			case EV_AC_GUARDTOUR_STOP:
				return "style='color:magenta'";

			case EV_AC_DOOR_OPEN_TZ: // La porte est configure uniquement pour déverouiller à certaines plages horaires
			case EV_AC_COMM_ERR:
			case EV_AC_DOOR_ONLINE:
			case EV_AC_UNLOCK_PC:
			case EV_AC_DOOR_MAINTENANCE:
			case EV_AC_BURGLAR_MAINTENANCE:
			case EV_AC_DETECTOR_MAINTENANCE:
			case EV_AC_DOOR_RESET:
			case EV_AC_BURGLAR_FAIL_TO_SET:
			case EV_AC_BURGLAR_ENTRY:
			case EV_AC_GENERAL_APB:
			case EV_AC_EVERYBODY_NEUTRAL:
			case EV_AC_SET_CNT: // compteur fixe
			case EV_AC_RESET_CNT:
			case EV_AC_DINLINK_INFO:
			case EV_AC_CRISIS:

			case EV_UT_MODULE_ONLINE:
			case EV_UT_RUN:
			case EV_UT_STOP:
			case EV_UT_MRSIO_EVENT:

			case EV_DC_COMM_ERROR:
			case EV_DC_DEVICE_ONLINE:
			case EV_DC_MAINT_IN:
			case EV_DC_MAINT_OUT:
			case EV_DC_INHIBIT:
			case EV_DC_PROTCONV_ONLINE:
			case EV_DC_MIPCONV_TAMPER:
			case EV_DC_TEST1:
			case EV_DC_TEMP_AL:
			case EV_DC_TEMP_AH:
			case EV_DC_TEMP_AHH:
			case EV_DC_AI_AL:
			case EV_DC_AI_AH:
			case EV_DC_DI_ALARM:
			case EV_DC_ALARM_SABOTAGE:
			case EV_DC_ALARM_DDX:
				return "style='color:magenta'";


		};
		return "";
	}

	public String getDescription() {
		return description != null ? description : "";
	}
	public String getLocation() {
		return location != null ? location : "";
	}

	public String getComment() {
		return comment != null ? comment : "";
	}

	/**
	 * Call before reading description, location, comment, user or style. Unknown codes are handled
	 * first, and the rest dispatch on the task column: 0 system, 1 access control, 2 and 3 just
	 * the translated type name. Any other task value leaves description null, so getDescription
	 * gives "".
	 */
	public void createEventText(Language lng) {
		if ( type == TYPE.EV_UNKNOW_EVENT_TYPE) {
			// Appends the raw code to the translated unknown label, e.g. code 8 gives that label
			// followed by "8".
			description = lng.get(type.name()) + getInt(RsEvent.COLUMN.EvType); //constante a translate
			return;
		}
		// task 0 : systeme
		if ( getInt(RsEvent.COLUMN.task)==0) {
			switch ( type ) {
				case EV_SYS_EMERGENCY:
					if ( getInt(RsEvent.COLUMN.Field3)>0)
						description = lng.get("EV_SYS_EMERGENCY_ON");
					else 
						description = lng.get("EV_SYS_EMERGENCY_OFF");
					break;
				case EV_PC_DBM5100_OFFLINE:
				case EV_SYS_SUPPLY_FAIL:
				case EV_SYS_BATTERY_FAIL:
				case EV_SYS_DBM5100_TAMPER:
				case EV_SYS_PC_OFFLINE:
				case EV_SYS_POWER_ON:
				case EV_SYS_POWER_OFF:
					description = lng.get( type.name() );
					location = "controller";
					break;

				case EV_SYS_INTERNAL_ERROR:
					description = "Internal error";

					// Field3 gives the error kind. For a full queue, Field1 packs a task in its
					// low 16 bits and a message in its high 16 bits, so 0x00050003 becomes "Task
					// 3, msg 5". The unsigned shift keeps a set top bit from turning the message
					// number negative.
					switch (getInt(RsEvent.COLUMN.Field3)) {
						case 1: // IDS_QUEUE_FULL
							description += " (Queue FULL)";
							comment = String.format("Task %d, msg %d",
									getInt(RsEvent.COLUMN.Field1) & 0xFFFF,
									(getInt(RsEvent.COLUMN.Field1) & 0xFFFF0000) >>> 16);
							break;
						case 2: // IDS_MAINBUS_OVERLOADED
							description +=" (MainBus OVERLOADED)";
							break;
					}
					break;
				case EV_SYS_CONSOLE_OFFLINE:
				case EV_SYS_CONSOLE_ONLINE:
				case EV_PC_LOG_IN:
				case EV_PC_LOG_OUT:
				case EV_PC_REBURNFLASH:
					description = lng.get(type.name());
					location = getText(RsEvent.COLUMN.Text2);
					break;
				case EV_PC_DINCLOCK_OFFLINE:
				case EV_PC_DINCLOCK_ONLINE:
					description = lng.get(type.name());
					comment = getText(RsEvent.COLUMN.Text1);
					break;
				case EV_SYS_SET_CLOCK:
					// A positive Field3 selects the request wording. Field1 (the SC_* origin) then
					// adds a translated suffix after a space.
					if ( getInt(RsEvent.COLUMN.Field3) > 0 )
						description = lng.get("EV_SYS_REQUEST_SET_CLOCK");
					else
						description = lng.get( type.name() );

					switch ( getInt(RsEvent.COLUMN.Field1) ) {
						case SC_POWER_ON:
						case SC_BIOS:
							description += " " + lng.get("CLOCK_RTC_ERROR"); // IDS_CLOCK_RTC_ERROR
							break;
						case SC_HOST:    //IDS_CLOCK_HOST;
							description += " " + lng.get("CLOCK_HOST");
							break;
						case SC_SUMMER_WINTER:
						case SC_WINTER_SUMMER:
							description += " " + lng.get("CLOCK_DAYLIGHT_SAVING");
							break;
					}
					break;
				case EV_SYS_CLEAR_MEMORY:
				case EV_SYS_TASK_STARTED:
					description = lng.get(type.name());
					// Field3 values 0-3 name the subsystem used as location; other values leave
					// location null.
					switch (getInt(RsEvent.COLUMN.Field3))
					{
						case 0:
							location = "system";break;
						case 1:
							location = "DinAccess";break;
						case 2:
							location = "DinTalk";break;
						case 3:
							location = "DinCool";break;
					}
					break;
				case EV_SYS_DISPATCHING_OFFLINE:
					description = lng.get("IDS_OFFLINE");
					comment = getText(RsEvent.COLUMN.Text1);
					break;

				default :
					description = lng.get( type.name() );
			}
		// task 1 : controle d'acces
		} else if (getInt(RsEvent.COLUMN.task)==1) {
			// Burglar cases below overwrite this user with getBurglarUser's result.
			if ( type.isPersonEvent() ) {
				user = getText(RsEvent.COLUMN.Text1);
			}

			int isAccess = type.isAccessEvent();
			if ( isAccess > 0 ) {
				switch ( isAccess ) {
					case 1:
						location = getText(RsEvent.COLUMN.Text2);
						// Only bit 0 of Field3 reaches the IDS_AC_SIDE_D format, so the side shown
						// is 0 or 1.
						comment = String.format(lng.get("IDS_AC_SIDE_D"), getInt(RsEvent.COLUMN.Field3) & 1);
						break;
					case 2:
						location = getText(RsEvent.COLUMN.Text2);
						break;
				}

			}
			if ( type.isBurglarEvent() || type == TYPE.EV_AC_DINCLOCK_MISSION )
				location = getText(RsEvent.COLUMN.Text2);

			switch ( type ) {
				case EV_AC_GUARDTOUR_START:
					description = lng.get(type.name());
					comment= getText(RsEvent.COLUMN.Text2);
					break;

				case EV_AC_GUARDTOUR_STOP:
					// Field3 equal to 1 means the tour completed; any other value is reported as
					// cancelled.
					description = lng.get(getInt(RsEvent.COLUMN.Field3)==1 ? "IDS_AC_GUARDTOUR_COMPLETED" : "IDS_AC_GUARDTOUR_CANCELLED");
					comment= getText(RsEvent.COLUMN.Text2);
					break;

				case EV_AC_GUARDTOUR_OK:
				case EV_AC_GUARDTOUR_BADDOOR:
				case EV_AC_GUARDTOUR_TIMEOUT :
				case EV_AC_GUARDTOUR_FATAL :
				case EV_AC_BADGE_LOST:
				case EV_AC_OUT_VALIDITY_PERIOD:
				case EV_AC_RESET_REST_TIME:
				case EV_AC_READER_TAMPER:
				case EV_AC_ALARM_UNKNOWN_CODE: //Alarm code unknown – Lecture badge dans un lecteur callé en alarme
				case EV_AC_BREAK_IN: //Robbery attack or disabled door dans lecteur callé en alarme
				case EV_AC_DENIED_DOOR:
				case EV_AC_DENIED_HOUR:
				case EV_AC_DENIED_DAY:
				case EV_AC_DENIED_HOL:
				case EV_AC_USER_DISABLED:
				case EV_AC_BAD_COMBINATION:
				case EV_AC_NEVER_OPENED:
				case EV_AC_APB:
				case EV_AC_DOOR_CLOSED:
				case EV_AC_REQUEST_OPEN:
				case EV_AC_ALLOWED_PC:
				case EV_AC_DENIED_PC:
				case EV_AC_DENIED_CRISIS:
				case EV_AC_TOGGLE_ON:
				case EV_AC_TOGGLE_OFF:
				case EV_AC_NO_VEHICLE:
				case EV_AC_NO_MORE_UNITS:
				case EV_AC_MAX_UNITS:
				case EV_AC_TIMED_APB:
				case EV_AC_HOST_OFFLINE:
				case EV_AC_BPSL:
				case EV_AC_ISO2_EXPIRED:
				case EV_AC_DOOR_ONLINE:
				case EV_AC_DOOR_OFFLINE:
				case EV_AC_BURGLAR_ENTRY:
				case EV_AC_DETECTOR_EXCLUDED:
				case EV_AC_BURGLAR_ALARM_INTRUS:
				case EV_AC_BURGLAR_ALARM_24H:
				case EV_AC_BURGLAR_AGRESSION:
				case EV_AC_BURGLAR_ALARM_END:
				case EV_AC_POTL:
				case EV_AC_DOOR_TAMPER:
				case EV_AC_DINCLOCK_MISSION:
					description = lng.get(type.name());
					break;

				case EV_AC_DISABLED_DINTALK:
					// Reuses the user-disabled text and marks it as coming from DinTalk.
					description = lng.get(TYPE.EV_AC_USER_DISABLED.name());
					description += " (DinTalk)";
					break;

				case EV_AC_DISABLING_USER_DT:
					if ( bDemo ) {
						description = lng.get("IDS_AC_ENABLED")+'/'+lng.get("IDS_AC_DISABLED");
					} else if ( getInt(RsEvent.COLUMN.Field3)!=0) {
						description = lng.get ("IDS_AC_DISABLED");
					} else {
						description = lng.get ("IDS_AC_ENABLED");
					}
					description+=" via DinTalk";
					break;

				case EV_AC_IN_TREATMENT:
					description = lng.get( type.name());
					if (!bDemo) {
						// Appends Text3 in parentheses unless in demo mode.
						description += " (" + getText(RsEvent.COLUMN.Text3) + ")";
					}
					break;

				case EV_AC_SET_STATUS : // awared ou iMdoor ou DinTalk
					description = lng.get( type.name() );
					description += " : ";
					description += getText(RsEvent.COLUMN.Text2); // arg table text2
					// Field3 selects a via-name key; values of 3 or more give "???", which is then
					// looked up as a key.
					comment = lng.get( getViaName(getInt(RsEvent.COLUMN.Field3))); // arg field 3
					break;

				case EV_AC_RESET_CNT:
					final int FL_CNT_UP = 0x80;
					// Bit 0x80 of Field3 marks an up counter: Field3 = 0x81 gives the reset-up
					// text, 0x01 the reset-down text.
					if ((getInt(RsEvent.COLUMN.Field3) & FL_CNT_UP)>0)
						description = lng.get("IDS_AC_RESET_UP_CNT");
					else 
						description = lng.get("IDS_AC_RESET_DOWN_CNT");
					comment = getText(RsEvent.COLUMN.Text2);
					break;

				case EV_AC_SET_CNT:
					description = lng.get(type.name());
					comment = getText(RsEvent.COLUMN.Text2);
					break;
				case EV_AC_FUNCTION :
					description = lng.get(type.name());
					description+=": ";
					description+=bDemo ? "DinTalk" : getText(RsEvent.COLUMN.Text3);
					break;

				case EV_AC_BURGLAR_SET_UNSET:
					if (bDemo)
						description = lng.get ("IDS_AC_BURGLAR_SET")+'/'+lng.get ("IDS_AC_BURGLAR_UNSET");
					else {
						final int SUB_UNSET = 0;
						final int SUB_ARMING = 1;
						final int SUB_SET = 2;
						final int SUB_PARTIAL = 3;
						final int SUB_CANCEL = 4;

						user = getBurglarUser(lng);
						// Field3 sub-states 0-4 map to unset, arming, set, partial set and arming
						// stop; any other value shows "???".
						switch (getInt(RsEvent.COLUMN.Field3)) {
							case SUB_UNSET : description = lng.get("IDS_AC_BURGLAR_UNSET"); break;
							case SUB_ARMING: description = lng.get("IDS_AC_ARMING"); break;
							case SUB_SET : description = lng.get ("IDS_AC_BURGLAR_SET"); break;
							case SUB_PARTIAL: description = lng.get("IDS_AC_PARTIAL_SET"); break;
							case SUB_CANCEL: description = lng.get("IDS_AC_ARMING_STOP"); break;
							default: description = "???";
						}
					}
					break;

				case EV_AC_BURGLAR_RESET:
					user = getBurglarUser(lng);
					// A positive Field3 selects the technical reset text; zero or negative the
					// memory reset text.
					if (getInt(RsEvent.COLUMN.Field3)>0) 
						description = lng.get ("IDS_AC_BURGLAR_RESET_TECH");
					else 
						description = lng.get ("IDS_AC_BURGLAR_RESET_MEM");
					break;

				case EV_AC_REST_TOO_SHORT :
					description = lng.get(type.name());
					if (!bDemo) {
					}
					break;

				case EV_AC_UNKNOWN_CODE : // Unknow Identifier
					// Bits 2-3 of Field3 give the identifier kind (shift binds before &). Field3 =
					// 4 gives 1, a badge; 0 adds nothing. The result is appended to any side
					// comment already set for this access-class-1 type.
					comment = getComment() + GetIdentifierType( lng, getInt(RsEvent.COLUMN.Field3) >> 2 & 0x03);
					description = lng.get(type.name());
					break;

				case EV_AC_LB_ONLINE : // lecteur secondaire connecte
					// Field1 indexes the secondary reader; the key from getLBReaderName is
					// translated and placed into the online or offline format.
					description = String.format(lng.get("IDS_AC_S_ONLINE"), lng.get(getLBReaderName( getInt(RsEvent.COLUMN.Field1) )));
					break;

				case EV_AC_LB_OFFLINE:
					description =String.format(lng.get("IDS_AC_S_OFFLINE"), lng.get(getLBReaderName( getInt(RsEvent.COLUMN.Field1) )));
					break;

				case EV_AC_ISO2_FORMAT : // Unexpected format
					// Field1 zero means a plain format error; otherwise it is a bit count, e.g. 26
					// gives "Wiegand error: 26 bits".
					if ( getInt(RsEvent.COLUMN.Field1) == 0 )
						description = lng.get(TYPE.EV_AC_ISO2_FORMAT.name());
					else
						description = String.format("Wiegand error: %d bits", getInt(RsEvent.COLUMN.Field1));
					break;

				case EV_AC_LB_ERROR :
					description = lng.get(type.name()) + " (" + lng.get(getLBReaderName( getInt(RsEvent.COLUMN.Field1) )) + ")";
					break;

				case EV_AC_DOOR_OPEN_TZ : // Door configuration !!!
					if ( getInt(RsEvent.COLUMN.Field3) != 0 )
						description=lng.get ("IDS_AC_BEGIN_OPEN_TZ"); // field3=value
					else
						description=lng.get ("IDS_AC_END_OPEN_TZ"); // field3=value
					break;

				case EV_AC_OPEN_PC : // arg field1
					// Field1 1 is DinTalk and 2 is the console; every other value, including 0, is
					// reported as the operator.
					switch (getInt(RsEvent.COLUMN.Field1)) {
						case 1: // IDS_FUN_USER3
							description = lng.get("IDS_AC_OPEN_FROM") + " DinTalk";
							break;
						case 2://IDS_CONSOLE
							description = lng.get("IDS_AC_OPEN_FROM") + " Console";
							break;
						default: //IDS_USER1
							description = lng.get("IDS_AC_OPEN_FROM") + " " + lng.get("operator");
							break;
					}
					break;

				case EV_AC_UNLOCK_PC:
					if ( getInt(RsEvent.COLUMN.Field3) == 1 )
						description = lng.get("IDS_AC_UNLOCK_PC");
					else
						// -Relock by Host
						description = lng.get("IDS_AC_RELOCK_PC");
					break;
				case EV_AC_DOOR_SUPPLY_FAIL: // Door Controller
					// Field1 zero means supply too low; any other value means battery too low.
					description = lng.get( getInt(RsEvent.COLUMN.Field1) == 0 ? "IDS_SUPPLY_TOO_LOW" : "IDS_BATTERY_TOO_LOW");
					break;

				case EV_AC_DOOR_MAINTENANCE:
				case EV_AC_DETECTOR_MAINTENANCE:
				case EV_AC_BURGLAR_MAINTENANCE:
					description = lng.get("IDS_AC_MAINTENANCE" );
					description += ( " " + lng.get(getInt(RsEvent.COLUMN.Field3) > 0?"ON":"OFF") );
					break;

				case EV_AC_COMM_ERR:
					description = lng.get("IDS_COMM_ERROR" );
					// Field3 is shown as two-digit upper-case hex, e.g. 10 gives "Function 0x0A".
					comment =String.format("Function 0x%02X", getInt(RsEvent.COLUMN.Field3));
					break;
				case EV_AC_DOOR_RESET:
					// A door reset is described with the power-on text.
					description = lng.get(TYPE.EV_SYS_POWER_ON.name());
					break;
				case EV_SYS_EMERGENCY:
					if ( getInt(RsEvent.COLUMN.Field3) != 0 )
						description = lng.get("EV_SYS_EMERGENCY_ON");
					else
						description = lng.get("EV_SYS_EMERGENCY_OFF");
					break;
				case EV_AC_BURGLAR_DETECTION:
					String uIDS = "IDS_AC_BURGLAR_DETECTION";
					// Field3 1-4 picks a specific detection key; other values keep the generic
					// detection key.
					switch (getInt(RsEvent.COLUMN.Field3)) { // field3=context
						case 1: // IDS_AC_BURGLAR_SABOTAGE
							uIDS = "IDS_AC_BURGLAR_SABOTAGE";
							break;

						case 2: // IDS_AC_BURGLAR_DETECT_DBL1
							uIDS = "IDS_AC_BURGLAR_DETECT_DBL1";
							break;

						case 3: // IDS_AC_BURGLAR_DETECT_DBL2
							uIDS = "IDS_AC_BURGLAR_DETECT_DBL2";
							break;

						case 4: // IDS_AC_BURGLAR_DETECT_PAIR
							uIDS = "IDS_AC_BURGLAR_DETECT_PAIR";
							break;
					}
					description =lng.get(uIDS); // field3=value
					break;
				case EV_AC_BURGLAR_FAIL_TO_SET:
					description = lng.get(type.name());
					// Field1 : cause de l'echec
					final int FTS_DETECTION = 0;
					final int FTS_SUPPLY = 4000;
					final int FTS_BATTERY = 4001;
					// Field1 holds the failure cause. Causes other than 0, 4000 and 4001 set no
					// comment.
					switch (getInt(RsEvent.COLUMN.Field1) )
					{
						case FTS_DETECTION:
							comment = lng.get("IDS_AC_DETECTIONS");
							break;
						case FTS_SUPPLY:
							comment = lng.get("IDS_AC_POWER_SUPPLY");
							break;
						case FTS_BATTERY:
							comment = lng.get("IDS_AC_BATTERY_LOW");
							break;
					}
					break;
				case EV_AC_EVERYBODY_NEUTRAL:
					// Field3 1 or 2 names a category or an area taken from Text1, and other values
					// use the plain text. The comment always comes from Field1 through getViaName.
					if ( getInt(RsEvent.COLUMN.Field3) == 1 ) {
						description = String.format(lng.get("IDS_AC_CATEGORY_NEUTRAL"), getText(RsEvent.COLUMN.Text1));
					} else if ( getInt(RsEvent.COLUMN.Field3) == 2 )
						description = String.format (lng.get("IDS_AC_AREA_NEUTRAL"), getText(RsEvent.COLUMN.Text1));
					else
						description = lng.get( type.name() ) ;
					comment = lng.get (getViaName(getInt( RsEvent.COLUMN.Field1)));
					break;

				case EV_AC_GENERAL_APB:
					if ( getInt(RsEvent.COLUMN.Field3) == 1 )
						description = lng.get("IDS_AC_GENERAL_APB_ON");
					else
						description = lng.get("IDS_AC_GENERAL_APB_OFF");
					break;

				case EV_AC_CRISIS:
					// Field1 is shown as a number and a positive Field3 as ON, e.g. 2 and 1 fill
					// the format with 2 and the translated ON.
					description = String.format( lng.get("IDS_AC_CRISIS_D_S"),
							getInt(RsEvent.COLUMN.Field1),
							lng.get(getInt(RsEvent.COLUMN.Field3)>0 ? "ON" : "OFF"));
					break;

				case EV_AC_DINLINK_INFO:
					switch ( getInt(RsEvent.COLUMN.Field3) ) {
						case 0: description = lng.get("IDS_AC_DINLINK_START" ); break;
						case 1: description = lng.get("IDS_AC_DINLINK_SUCCEED"); break;
						// Cases 2 and 3 also store the alarm style, which getStyle then returns
						// ahead of its type mapping.
						case 2: description = lng.get("IDS_AC_DINLINK_FAIL"); style="style='background-color:red;color:yellow'"; break;
						case 3: description = lng.get("IDS_AC_DINLINK_ERROR");style="style='background-color:red;color:yellow'"; break;
					}
					comment = getText(RsEvent.COLUMN.Text2); // nom du controlleur lie?
					break;

					default:
					description = lng.get(type.name());
					// Field3 bits 2-4 and 8-10 give two identifier codes. Field3 = 0x408 gives 2
					// and 4, so " (" + badge + "1 + " + fingerprint + "1)" is appended to the
					// comment set earlier.
					comment = getComment() + GetIdentifiers( lng, getInt(RsEvent.COLUMN.Field3) >> 2 & 0x07, getInt(RsEvent.COLUMN.Field3) >> 8 & 0x07 );
					break;

			}

		} else if (getInt(RsEvent.COLUMN.task)==2) {
			switch ( type )
			{
				default:
					description = lng.get( type.name() );
			}
		} else if (getInt(RsEvent.COLUMN.task)==3) {
			switch ( type )
			{
				default:
					description = lng.get( type.name() );
			}
		}
	}

	/**
	 * Field1 holds either a code in the 0xFFFFB-0xFFFFF range, naming a non-person source, or a
	 * normal value, for which Text1 holds the user name. Key-based sources come back as "[" +
	 * translation + "]". Example: 0xFFFFE gives the bracketed operator text, and 0xFFFFD gives the
	 * literal "[DinTalk]".
	 */
	String getBurglarUser( Language lng) {
		final int USR_ZONE = 0x000FFFFF;
		final int USR_OPERATOR = 0x000FFFFE;
		final int USR_DINTALK = 0x000FFFFD;
		final int USR_FUNCTION = 0x000FFFFC;
		final int USR_KEY = 0x000FFFFB;
		String uIDS = null;
		String sUser = null;

		switch (getInt(RsEvent.COLUMN.Field1))// field1=context
		{
			case USR_ZONE : uIDS = "IDS_AC_ZONE"; break;// None was specified because the reader was configured on a zone.
			case USR_OPERATOR: uIDS = "IDS_AC_OPERATOR"; break;
			case USR_DINTALK : sUser="[DinTalk]"; break;
			case USR_FUNCTION: uIDS = "IDS_AC_FUNCTION"; break;
			case USR_KEY : uIDS = "IDS_AC_KEY"; break;

			default: sUser = getText(RsEvent.COLUMN.Text1); break;
		}
		if ( uIDS != null )
			sUser = "[" + lng.get ( uIDS ) + "]";

		return sUser;

	}
	/**
	 * Returns a language key, not display text: index 1 gives "IDS_AC_LB_READER1", and 3 or more
	 * gives "???".
	 */
	static final String getLBReaderName(final int uIndex) {
		if ( uIndex < 3 )
			return "IDS_AC_LB_READER" + uIndex;
		else
			return "???";
	}

	/* retourne la cle de langue du nom de la verification */
	static final String getViaName(final int uIndex) {
		if ( uIndex < 3 )
			return "IDS_AC_VIA_PC" + uIndex;
		else
			return "???";
	}

	/**
	 * Codes 2-3 and 4-6 become a translated word plus a one-digit suffix counted from the first
	 * code of their group, e.g. 3 gives badge + '2' and 6 gives fingerprint + '3'. 0 and 7 give
	 * "???".
	 */
	static final String GetIdentifier(Language lng, final int cIdent) {
		final int IDENT_KEYPAD = 1;
		final int IDENT_BADGE1 = 2;
		final int IDENT_BADGE2 = 3;
		final int IDENT_FINGERPRINT1 = 4;
		final int IDENT_FINGERPRINT2 = 5;
		final int IDENT_FINGERPRINT3 = 6;

		switch (cIdent)
		{
			case IDENT_KEYPAD:
				return lng.get("Keypad");

			case IDENT_BADGE1:
			case IDENT_BADGE2:
				return lng.get("badge")+(char)('1'+cIdent-IDENT_BADGE1);

			case IDENT_FINGERPRINT1:
			case IDENT_FINGERPRINT2:
			case IDENT_FINGERPRINT3:
				return lng.get("Fingerprint")+(char)('1'+cIdent-IDENT_FINGERPRINT1);

			default: return "???";
		}
	}
	/* affiche la combinaison des types de detection */
	static final String GetIdentifiers(Language lng, int cIdent1, int cIdent2) {
		StringBuilder sb = new StringBuilder(40); 
		if ( cIdent1 != 0 )
			sb.append(" (").append(GetIdentifier(lng, cIdent1 & 0x07)).append(cIdent2 != 0 ? " + " + GetIdentifier(lng, (cIdent2 & 0x07)) : "").append(')');
		else
		if ( cIdent2 != 0 )
			sb.append(" (").append(GetIdentifier(lng, (cIdent2 & 0x07))).append(')');
		return sb.toString();
	}

	/**
	 * The code is 1-based, so 1 is badge, 2 keypad and 3 fingerprint after the minus one; 0
	 * returns "" and larger values show "?".
	 */
	static final String GetIdentifierType(Language lng, int cIdent) {
		if ( cIdent == 0 )
			return "";

		final int BADGE = 0;
		final int KEYPAD = 1;
		final int FINGERPRINT = 2;

		StringBuilder sb = new StringBuilder(32);
		sb.append(" (");
		switch (cIdent - 1) {
			case BADGE: sb.append(lng.get("Badge")); break; // IDS_BADGE
			case KEYPAD: sb.append(lng.get("Keypad")); break; //IDS_KEYPAD
			case FINGERPRINT: sb.append(lng.get("Fingerprint")); break; // IDS_FINGERPRINT
			default: sb.append('?');
		}
		sb.append(')');
		return sb.toString(); 
	}

	@Override
	public Object getObject(DbColumn c) {
		return map.get(c);
	}
	@Override
	public void setObject(DbColumn c, Object value) {
		throw new UnsupportedOperationException("Not supported ");
	}

}
