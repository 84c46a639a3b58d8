/*
 * Exception that holds an availability result for each queried API and builds its message on
 * demand, listing each API's description with its result.
 */
package common.api.errors;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;

import api.ApiKey;
import collection.CompactMap;
import internal.Checks;
import result.AvailabilityResult;

public class AvailabilityException extends Exception {
    private final CompactMap<ApiKey<?>, AvailabilityResult> availabilityMap;

    public AvailabilityException(CompactMap<ApiKey<?>, AvailabilityResult> map) {
        this.availabilityMap = map;
    }

    @Override
    public String getMessage() {
        ArrayList errors = new ArrayList();
        // Stays true only while every queried API is unavailable.
        boolean any = true;
        Iterator<ApiKey<?>> iterator = this.availabilityMap.keySet().iterator();

        while(iterator.hasNext()) {
            ApiKey<?> key = iterator.next();
            AvailabilityResult result = Checks.checkNotNull(this.availabilityMap.get(key));
            // The flag survives only if every result is a failure: with one failure and one
            // success it ends false and the "Some" prefix is used, while an empty map leaves it
            // true, giving "None" with nothing listed.
            any &= !result.isSuccess();
            String description = key.getDescription();
            errors.add(description + ": " + String.valueOf(result));
        }
        StringBuilder sb = new StringBuilder();
        String prefix = any ? "None of the queried APIs are available. " : "Some of the queried APIs are unavailable. ";
        sb.append(prefix).append(TextUtils.join("; ", errors));
        return sb.toString();
    }
}
