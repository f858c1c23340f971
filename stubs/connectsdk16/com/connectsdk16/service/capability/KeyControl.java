/*
 * REPLACEMENT of the Connect SDK 1.6 copy "com.connectsdk16" (not served anywhere reachable):
 * only the members that the LG remote, its actions and SSLCertificateHandler call, written from
 * those callers. The project README names it.
 */
package com.connectsdk16.service.capability;

import com.connectsdk16.service.capability.listeners.ResponseListener;

public interface KeyControl extends CapabilityMethods {

	/** The TV's keys, each with the name the TV's pointer socket takes. */
	enum KeyCode {
		NUM_0("0"), NUM_1("1"), NUM_2("2"), NUM_3("3"), NUM_4("4"), NUM_5("5"), NUM_6("6"), NUM_7("7"), NUM_8("8"),
		NUM_9("9"), DASH("DASH"), ENTER("ENTER"), QUICK_MENU("QMENU"), EXIT("EXIT"), INFO("INFO"), RED("RED"),
		GREEN("GREEN"), YELLOW("YELLOW"), BLUE("BLUE"), RECORD("RECORD");

		private final String button;

		KeyCode(String button) {
			this.button = button;
		}

		public String getButton() {
			return button;
		}

		/** The digit key for 0 to 9; null for any other number. */
		public static KeyCode createFromInteger(int digit) {
			return digit >= 0 && digit <= 9 ? values()[digit] : null;
		}
	}

	void up(ResponseListener<Object> listener);

	void down(ResponseListener<Object> listener);

	void left(ResponseListener<Object> listener);

	void right(ResponseListener<Object> listener);

	void ok(ResponseListener<Object> listener);

	void back(ResponseListener<Object> listener);

	void home(ResponseListener<Object> listener);

	void sendKeyCode(KeyCode keyCode, ResponseListener<Object> listener);
}
