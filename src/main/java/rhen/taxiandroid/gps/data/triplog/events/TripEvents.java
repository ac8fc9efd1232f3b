/*
 * Abstract base of the trip log events; Jackson picks the subclass from the JSON "type" property,
 * so {"type":"pause","ts":5} becomes an OnPause with ts 5.
 */
package rhen.taxiandroid.gps.data.triplog.events;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * Setting visible to true also passes the type value on to the subclass reader, which is why every
 * subclass ignores unknown properties.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        property = "type",
        include = JsonTypeInfo.As.PROPERTY,
        visible = true
)
@JsonSubTypes({
        // These names must match the "type" strings in the log; a name that is not listed maps to
        // no subclass.
        @JsonSubTypes.Type(value = OnStart.class, name = "start"),
        @JsonSubTypes.Type(value = OnGpsCoord.class, name = "gpscoord"),
        @JsonSubTypes.Type(value = OnPause.class, name = "pause"),
        @JsonSubTypes.Type(value = OnResume.class, name = "resume"),
        @JsonSubTypes.Type(value = OnFinish.class, name = "finish"),
        @JsonSubTypes.Type(value = OnResult.class, name = "result")
})
public abstract class TripEvents implements Serializable {}
