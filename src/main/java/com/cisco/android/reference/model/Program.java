/*
 * Parses one guide entry made of a programSchedule object, holding start and end times, and a
 * program object with titles, rating, episode details and duration. Both objects are required; the
 * fields inside them are optional. Times are parsed with one formatter shared by every Program,
 * and any time that fails to parse becomes null. Channel sorts its guide by the start date
 * produced here.
 */
package com.cisco.android.reference.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

// Program is a model that represents one scheduled program of a channel's program guide.
public class Program extends ModelObject {
     private String _shortTitle;
     private String _shortDescription;
     private String _genres;
     private String _rating;
     private String _episodeTitle;
     private String _episodeNumber;
     private String _seasonNumber;
     private int    _duration;
     private Date _startDate;
     private Date _endDate;
     private String _imageUrl;
     
     /**
      * Static, so one instance serves all programs. The pattern demands a literal .000Z suffix: a
      * time ending in .000Z parses, while one ending in .250Z or lacking milliseconds fails and
      * yields null.
      */
     private static final SimpleDateFormat _dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.000Z'"); 

     public Date getStartDate() {
          return this._startDate;
     }
     
     public Date getEndDate() {
          return this._endDate;
     }

     public int getDuration() {
          return this._duration;
     }

     public String getShortTitle() {
          return this._shortTitle;
     }

     public String getShortDescription() {
          return this._shortDescription;
     }

     public String getGenres() {
          return this._genres;
     }

     public String getRating() {
          return this._rating;
     }
     
     public String getImageUrl() {
          return this._imageUrl;
     }
     
     public String getEpisodeTitle() {
          return this._episodeTitle;
     }
     
     public String getEpisodeNumber() {
          return this._episodeNumber;
     }
     
     public String getSeasonNumber() {
          return this._seasonNumber;
     }
     
     // Populate with a JSONObject
     public void populateWithJSONObject(JSONObject data) throws JSONException {
          JSONObject programSchedule = data.getJSONObject("programSchedule");
          String timeStamp = programSchedule.optString("startDate");
          // The time zone is set to GMT before parsing, so the Z-suffixed server times, which the
          // pattern treats as plain text, are read as UTC rather than device local time.
          _dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
          // optString returns an empty string, never null, for a missing key, so this check always
          // passes; a missing startDate reaches parse, fails there and leaves _startDate null.
          if (timeStamp != null) {
               try {
                    this._startDate = _dateFormatter.parse(timeStamp);
               }
               catch (Exception e) {
                    this._startDate = null;
               }
          }
          
          timeStamp = programSchedule.optString("endDate");
          if (timeStamp != null) {
               try {
                    this._endDate = _dateFormatter.parse(timeStamp);
               }
               catch (Exception e) {
                    this._endDate = null;
               }
          }
          
          JSONObject program = data.getJSONObject("program");
          // optInt gives 0 when duration is absent or not numeric.
          this._duration = program.optInt("duration");
          this._shortTitle = program.optString("shortTitle");
          this._shortDescription = program.optString("shortDescription");
          this._genres = program.optString("genres");
          this._rating = program.optString("tvRating");
          // Fall back to the MPAA rating when there is no TV rating
          if (this._rating == null || this._rating.length() == 0) {
               // With tvRating "" and mpaaRating "PG", the rating is "PG"; if both are absent, the
               // rating is "".
               this._rating = program.optString("mpaaRating");
          }
          this._imageUrl = program.optString("imageUrl");
          this._episodeNumber = program.optString("episodeNumber");
          this._episodeTitle = program.optString("episodeTitle");
          this._seasonNumber = program.optString("seasonNumber");
     }
}
