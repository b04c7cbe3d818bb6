/*
 * Holds one chat message: its id, text, author and send time in milliseconds, plus that time
 * shifted by the app's timezone offset in hours.
 */
package com.zensarel.Zensarel.messages;

import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.activeandroid_db.User;

public class Message {
    public long message_id;
    public String message;
    public User user;
    public long milliseconds;

    private long shifted_milliseconds = 0;
    public long getShiftedMilliseconds() {
        // Zero marks "not yet computed", so the shift is worked out on first use and then kept; a
        // timezone of -5 subtracts 5 × MILLISECONDS_IN_1_HOUR.
        if (this.shifted_milliseconds == 0) {
            this.shifted_milliseconds = this.milliseconds + (ZensarelApp.getTimezone() * ZensarelApp.MILLISECONDS_IN_1_HOUR);
        }
        return this.shifted_milliseconds;
    }
}
