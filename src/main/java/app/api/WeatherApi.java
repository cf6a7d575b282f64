/*
 * Retrofit service that POSTs each map entry as a form field to v2/weather and returns the raw,
 * unparsed reply body.
 */
package app.api;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface WeatherApi {
    @FormUrlEncoded
    @POST("v2/weather")
    Call<ResponseBody> fetchWeather(@FieldMap Map<String, String> params);
}
