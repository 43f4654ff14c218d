/* Works out a journal's book date from the org's "bizdateasbookdate" parameter. */
package kd.fi.cas.helper;

import java.util.Date;
import java.util.Map;

public class BookDateHelper {

    // params: the org's system parameters; without a booked date the business date is used.
    public static boolean isBizDateAsBookDate(Date bookedDate, String entity, Map<String, Object> params) {
        return SystemParameterHelper.getBoolean(params.get("bizdateasbookdate")) || bookedDate == null;
    }

    public static Date getBookDate(Date bookedDate, Date bizDate, String entity, Map<String, Object> params) {
        return isBizDateAsBookDate(bookedDate, entity, params) ? bizDate : bookedDate;
    }
}
