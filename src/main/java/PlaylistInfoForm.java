/*
 * Builds a read-only form showing a playlist's name, creation time and track count, with the time
 * rendered as day, English month name, year and a zero-padded 24-hour clock.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class PlaylistInfoForm extends Form {

    private final String[] monthNames = {
        "January", "February", "March", "April",
        "May", "June", "July", "August", "September",
        "October", "November", "December" };

    public PlaylistInfoForm(String name, long created, int countTracks) {
        super("Information");
        this.append(new StringItem("Name playlist:\n", name + '\n'));
        this.append(new StringItem("Date of creation:\n", this.formatDate(created) + '\n'));
        this.append(new StringItem("Count tracks: ", Integer.toString(countTracks)));
    }

    /**
     * Takes milliseconds since the epoch, as Date expects, and reads the fields in the default
     * time zone through Calendar.
     */
    private String formatDate(long date) {
        Calendar calendar = Calendar.getInstance();
        StringBuffer sb = new StringBuffer();

        calendar.setTime(new Date(date));

        sb.append(calendar.get(Calendar.DAY_OF_MONTH));
        sb.append(' ');
        // Calendar.MONTH counts from 0, so it indexes monthNames directly: 0 gives January, 11
        // gives December.
        sb.append(this.monthNames[calendar.get(Calendar.MONTH)]);
        sb.append(' ');
        sb.append(calendar.get(Calendar.YEAR));
        sb.append(" \u0433., ");

        int h;
        // Hours, minutes and seconds below 10 get a leading zero, so 9:05:03 prints as 09:05:03.
        if ((h = calendar.get(Calendar.HOUR_OF_DAY)) < 10) {
             sb.append('0');
        }
        sb.append(h);
        sb.append(':');
        int m;
        if ((m = calendar.get(Calendar.MINUTE)) < 10) {
             sb.append('0');
        }
        sb.append(m);
        sb.append(':');
        int s;
        if ((s = calendar.get(Calendar.SECOND)) < 10) {
            sb.append('0');
        }
        sb.append(s);

        return sb.toString();
    }

}
