/*
 * Builds and shows three full-width, untitled Android dialogs of weather details: current
 * conditions with a day's range, a larger current-conditions panel, and a panel for either one
 * forecast day or one forecast hour. Each show method inflates its own layout on the first call
 * and caches the root view and its children in fields. Later calls only rewrite texts and icons,
 * then place the same view in a new Dialog. Model values are converted for display by unit
 * preferences read on every call, and isFahrenheit and is12HourFormat choose the temperature unit
 * and clock format. The three methods share no views.
 */
package com.zentara.todays.weather.forecast.radar.fragments;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentara.todays.weather.forecast.radar.R;
import com.zentara.todays.weather.forecast.radar.util.DateHelper;
import com.zentara.todays.weather.forecast.radar.util.WeatherUtils;
import com.zentara.todays.weather.forecast.radar.database.PreferenceHelper;
import com.zentara.todays.weather.forecast.radar.models.Precipitation;
import com.zentara.todays.weather.forecast.radar.models.Pressure;
import com.zentara.todays.weather.forecast.radar.models.WindSpeed;
import com.zentara.todays.weather.forecast.radar.models.weather.Currently;
import com.zentara.todays.weather.forecast.radar.models.weather.DataDay;
import com.zentara.todays.weather.forecast.radar.models.weather.DataHour;
import com.zentara.todays.weather.forecast.radar.models.weather.WeatherEntity;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.text.DecimalFormat;

/**
 * One instance keeps one cached view per dialog kind, so showing the same kind again takes that
 * view out of the previous dialog's window before adding it to the new one.
 */
public class WeatherDetailDialogs {
  /**
   * Root views of the three layouts; each stays null until its show method first runs, and that
   * null check is how the method decides whether to inflate and look up children.
   */
  private View currentlyView, detailView, hourlyView;
  /**
   * Children of currentlyView and detailView, looked up once right after inflation; they stay null
   * until the matching show method has run.
   */
  private TextView dateText, hourText, temperatureText, temperatureUnitText, maxTemperatureText,
      minTemperatureText, humidityText, chanceOfRainText, precipitationText, windText,
      willHomeText, sunriseText, dewPointText, cloudCoverText, uvIndexText, pressureText,
      sunsetText, moonPhaseText, rainProbabilityText, summaryText;
  /**
   * Children of hourlyView, shared by the daily and hourly branches of showHourlyDetailDialog, so
   * a field set by only one branch keeps that branch's last value when the other branch runs.
   */
  TextView hourlySummaryText, hourlyTimeText,
      hourlyDateText, hourlyHumidityText, hourlyRainChanceText, hourlyWindSpeedText, hourlyApparentTempText,
      hourlyDewPointText, hourlyCloudCoverText, hourlyPressureText, hourlyDayText, hourlyUvIndexText,
      hourlySunriseText, hourlySunsetText, hourlyMoonPhaseText, hourlyWindDirectionText,
      hourlyTemperatureText, hourlyMinTemperatureText, hourlyMaxTemperatureText, hourlyOzoneText,
      hourlyPrecipitationText, hourlyUnitText;
  private ImageView summaryIcon, closeIcon, weatherIcon, moonPhaseIcon, detailCloseIcon;
  ImageView hourlyWeatherIcon;
  private View containerView;
  View hourlyCloseIcon;
  /**
   * Switched by showHourlyDetailDialog: temperatureLayout holds an hour's single temperature and
   * minMaxTemperatureLayout holds a day's range.
   */
  LinearLayout temperatureLayout, minMaxTemperatureLayout;

  public WeatherDetailDialogs() {
  }

  /**
   * To show dialog informations about currently.
   */
  public void showCurrentlyDialog(Context context, Currently currently, int timeZone, DataDay dayData) {
    // The first call inflates dialog_detail_currently with no parent, so the root's own layout
    // attributes are not applied and the size comes from the window attributes set after show().
    // Later calls go straight to refreshing the cached children.
    if (currentlyView == null) {
      currentlyView = LayoutInflater.from(context).inflate(R.layout.dialog_detail_currently, null);
      dateText = currentlyView.findViewById(R.id.tvDate);
      hourText = currentlyView.findViewById(R.id.tvHour);
      temperatureText = currentlyView.findViewById(R.id.tvTemperature);
      temperatureUnitText = currentlyView.findViewById(R.id.tvTypeTemperature);
      maxTemperatureText = currentlyView.findViewById(R.id.tvMaxTemperature);
      minTemperatureText = currentlyView.findViewById(R.id.tvMinTemperature);
      rainProbabilityText = currentlyView.findViewById(R.id.tv_rain_probability);
      windText = currentlyView.findViewById(R.id.tvWind);
      summaryText = currentlyView.findViewById(R.id.tvSummary);
      summaryIcon = currentlyView.findViewById(R.id.iv_summary);
      closeIcon = currentlyView.findViewById(R.id.iv_close_dialog);
      containerView = currentlyView.findViewById(R.id.rl_dialog_container);
    }
    try {
      // A view can have only one parent, and Android throws when setContentView gets a view that
      // already has one; detaching it from the previous dialog's container lets the cached view go
      // into the new Dialog.
      if (currentlyView.getParent() != null) {
        ((ViewGroup) currentlyView.getParent()).removeAllViews();
      }

      // The icon is chosen from the icon code, then replaced when the summary contains the
      // case-sensitive text Humid, e.g. a summary of Humid and Partly Cloudy shows the humidity
      // drawable whatever the code says.
      int icon = WeatherUtils.getWeatherIconResource(currently.getIcon());
      if (currently.getSummary().contains("Humid")) {
        icon = R.drawable.humidity;
      }

      summaryIcon.setImageResource(icon);
      // Model times are seconds; multiplying by the long literal 1000L gives milliseconds in long
      // arithmetic even if getTime returns an int, e.g. 90 becomes 90000. The pattern gives the
      // short weekday, a dot, then month/day/year.
      dateText.setText(DateHelper.formatWithPattern(currently.getTime() * 1000L, timeZone, "EEE.MM/dd/yyyy"));
      hourText.setText(DateHelper.formatWithPattern(currently.getTime() * 1000L, timeZone, "HH:mm"));
      summaryText.setText(WeatherUtils.translateSummary(currently.getSummary(), context));

      // The current temperature comes from currently but min and max come from dayData, so the
      // range shown belongs to whatever day the caller passes. Values are shown rounded as stored
      // with F, or passed through fahrenheitToCelsius and rounded with C; Math.round takes halves
      // upward, e.g. 21.5 gives 22 and -0.5 gives 0.
      if (isFahrenheit(context)) {
        temperatureText.setText(Math.round(currently.getTemperature()) + "");
        minTemperatureText.setText(Math.round(dayData.getTemperatureMin()) + "");
        maxTemperatureText.setText(Math.round(dayData.getTemperatureMax()) + "");
        temperatureUnitText.setText("F");
      } else {
        if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
          temperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
        } else {
          temperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
        }
        minTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dayData.getTemperatureMin())) + "");
        maxTemperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dayData.getTemperatureMax())) + "");
        temperatureUnitText.setText("C");
      }
      // The text is the type name in brackets, then the probability as a whole percent and %; e.g.
      // probability 0.5 gives 50%. A null probability counts as 0, and an unparsable string makes
      // the catch append 0 instead, so the dialog still shows. The int cast truncates: 0.999 gives
      // 99.
      StringBuilder precipType = new StringBuilder();
      precipType.append("(").append(WeatherUtils.getPrecipTypeName(context, currently.getPrecipType())).append(")");

      try {
        precipType.append(" ").append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100));
      } catch (NumberFormatException e) {
        precipType.append(" 0");
      }
      precipType.append("%");
      rainProbabilityText.setText(precipType.toString().trim());

      StringBuilder textStringWind = new StringBuilder();

      // The stored wind unit is compared with the enum names in a fixed order, with Kmh as the
      // default when nothing is stored. A stored value that matches none of the four falls through
      // to the unconverted speed with the miles unit string, and each branch rounds after
      // converting.
      if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
        textStringWind.append(String.valueOf(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed()))));
        textStringWind.append(" ").append(context.getString(R.string.distance_km));
      } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
        textStringWind.append(String.valueOf(Math.round(WeatherUtils.mphToMs(currently.getWindSpeed()))));
        textStringWind.append(" ").append(context.getString(R.string.distance_ms));
      } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
        textStringWind.append(String.valueOf(Math.round(WeatherUtils.mphToKnot(currently.getWindSpeed()))));
        textStringWind.append(" ").append(context.getString(R.string.distance_knot));
      } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
        textStringWind.append(String.valueOf(Math.round(WeatherUtils.mphToFts(currently.getWindSpeed()))));
        textStringWind.append(" ").append(context.getString(R.string.distance_fts));
      } else {
        textStringWind.append(String.valueOf(Math.round(currently.getWindSpeed())));
        textStringWind.append(" ").append(context.getString(R.string.distance_mi));
      }

      // windText gets the speed built above, then the bearing turned into a direction name.
      textStringWind.append(", ").append(WeatherUtils.getWindDirection(currently.getWindBearing(), context));
      windText.setText(textStringWind.toString());
      // A new Dialog is made on every call while the content view is the cached one;
      // requestWindowFeature has to run before setContentView, because Android rejects window
      // features once content has been added.
      final Dialog dialog = new Dialog(context);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(currentlyView);
      dialog.show();

      // The shown dialog's attributes are copied so the theme's other values are kept, and only
      // width, height and gravity are replaced, which gives a full-width, centred dialog whose
      // height follows its content.
      WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
      lp.copyFrom(dialog.getWindow().getAttributes());
      lp.width = WindowManager.LayoutParams.MATCH_PARENT;
      lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
      lp.gravity = Gravity.CENTER;
      dialog.getWindow().setAttributes(lp);

      // setOnClickListener replaces the listener from any earlier call, so the cached close icon
      // dismisses the dialog made by this call.
      closeIcon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          try {
            dialog.dismiss();
          } catch (Exception e) {
            DebugLog.loge(e);
          }
        }
      });
    } catch (Exception e) {
      // Any failure while filling or showing, such as a null summary or model field, is printed
      // and the method returns, possibly before show(), so no dialog appears.
      e.printStackTrace();
    }
  }

  /**
   * To show dialog informations about current weather data.
   *
   * @param model     weather data whose first daily entry gives sunrise, sunset and moon phase
   * @param currently current data to display
   */
  public void showWeatherDetailDialog(Context context, WeatherEntity model, Currently currently, int timeZoneUpd) {
    // The same lazy inflation as showCurrentlyDialog, but for dialog_weather_detail and its own
    // set of fields.
    if (detailView == null) {
      detailView = LayoutInflater.from(context).inflate(R.layout.dialog_weather_detail, null);
      humidityText = detailView.findViewById(R.id.tvHumidity);
      chanceOfRainText = detailView.findViewById(R.id.tv_chance_of_rain);
      precipitationText = detailView.findViewById(R.id.tvPrecipitation);
      willHomeText = detailView.findViewById(R.id.tvWillHome);
      sunriseText = detailView.findViewById(R.id.tvSunrise);
      dewPointText = detailView.findViewById(R.id.tvDewPoint);
      cloudCoverText = detailView.findViewById(R.id.tvCloudCover);
      uvIndexText = detailView.findViewById(R.id.tv_uv_index);
      pressureText = detailView.findViewById(R.id.tvPressure);
      sunsetText = detailView.findViewById(R.id.tvSunset);
      moonPhaseText = detailView.findViewById(R.id.tv_moon_phases);
      weatherIcon = detailView.findViewById(R.id.ivWeatherHome);
      moonPhaseIcon = detailView.findViewById(R.id.iv_moon_phases);
      detailCloseIcon = detailView.findViewById(R.id.iv_close_dialog);
    }
    try {
      if (detailView.getParent() != null) {
        ((ViewGroup) detailView.getParent()).removeAllViews();
      }

      int iconId = WeatherUtils.getWeatherIconResource(currently.getIcon());
      if (currently.getSummary().contains("Humid")) {
        iconId = R.drawable.humidity;
      }

      // Cloud cover and humidity are fractions scaled to whole percents, e.g. 0.42 gives 42%;
      // without the multiply by 100 the rounding would give 0.
      cloudCoverText.setText(String.valueOf(Math.round(currently.getCloudCover() * 100.0)) + "%");
      weatherIcon.setImageResource(iconId);
      humidityText.setText(String.valueOf(Math.round(currently.getHumidity() * 100.0)) + "%");

      // Dew point and the apparent temperature in willHomeText follow the same F or C rule as the
      // other temperatures, but no unit letter is written in this dialog.
      if (isFahrenheit(context)) {
        dewPointText.setText(String.valueOf(Math.round(currently.getDewPoint())));
        willHomeText.setText(String.valueOf(Math.round(currently.getApparentTemperature())));
      } else {
        dewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint()))));
        willHomeText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature()))));
      }

      // Up to six decimals with trailing zeros dropped and at least one integer digit: 0.5 shows
      // 0.5, 2.0 shows 2, and 0.1234567 shows 0.123457.
      DecimalFormat decimalFormat = new DecimalFormat("#0.######");

      // mm is the default, and only then does the intensity go through inchesToMillimeters; any
      // other stored value shows the unconverted number with the inch unit.
      if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
        precipitationText.setText(decimalFormat.format(WeatherUtils.inchesToMillimeters(currently.getPrecipIntensity())) + " "
            + context.getString(R.string.unit_mm));
      } else {
        precipitationText.setText(decimalFormat.format(currently.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
      }

      // Pressure checks mmHg, inHg and hPa in turn; mbar, an unset value or anything unknown lands
      // in the last branch. The hPa and mbar branches print the same rounded number and differ
      // only in the unit string.
      if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
        pressureText.setText(String.valueOf(Math.round(WeatherUtils.mbarToMmHg(currently.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
      } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
        pressureText.setText(String.valueOf(Math.round(WeatherUtils.mbarToInHg(currently.getPressure()))) + " " + context.getString(R.string.unit_inHg));
      } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
        pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + context.getString(R.string.unit_hPa));
      } else {
        pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + context.getString(R.string.unit_mbar));
      }

      // The UV number is truncated by the int cast while the level text is chosen from the
      // unrounded value, e.g. 6.8 shows 6 followed by the level for 6.8.
      StringBuilder uv = new StringBuilder();
      uv.append((int) (currently.getUvIndex())).append(" ");
      uv.append("(").append(WeatherUtils.getUvIndexLevel(context, currently.getUvIndex())).append(")");
      uvIndexText.setText(uv.toString());

      StringBuilder chance = new StringBuilder();
      // Unlike the current-conditions dialog, the type label here is left out when
      // isPrecipTypeUnknown says so. In that case the text is just the percentage after the trim.
      if (!WeatherUtils.isPrecipTypeUnknown(context, currently.getPrecipType())) {
        chance.append("(").append(WeatherUtils.getPrecipTypeName(context, currently.getPrecipType())).append(")");
      }

      // The same parse rule as showCurrentlyDialog: a null probability counts as 0 and unparsable
      // text shows 0.
      try {
        chance.append(" ").append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100));
      } catch (NumberFormatException e) {
        chance.append(" 0");
      }

      chance.append("%");
      chanceOfRainText.setText(chance.toString().trim());

      // Sunrise and sunset come from the first entry of the daily list in model, not from
      // currently, so an empty list throws here and the catch below leaves the dialog unshown.
      // is12HourFormat picks hh:mm a over the 24-hour HH:mm.
      if (!is12HourFormat(context)) {
        sunriseText.setText(DateHelper.formatWithPattern(model.getDaily().getData().get(0).getSunriseTime() * 1000L, timeZoneUpd, "HH:mm"));
        sunsetText.setText(DateHelper.formatWithPattern(model.getDaily().getData().get(0).getSunsetTime() * 1000L, timeZoneUpd, "HH:mm"));
      } else {
        sunriseText.setText(DateHelper.formatWithPattern(model.getDaily().getData().get(0).getSunriseTime() * 1000L, timeZoneUpd, "hh:mm a"));
        sunsetText.setText(DateHelper.formatWithPattern(model.getDaily().getData().get(0).getSunsetTime() * 1000L, timeZoneUpd, "hh:mm a"));
      }

      // The moon phase is stored as a string and parsed as a double for both the name and the
      // icon; non-numeric text throws NumberFormatException, which the outer catch takes.
      moonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(model.getDaily().getData().get(0).getMoonPhase()), context));
      moonPhaseIcon.setImageResource(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(model.getDaily().getData().get(0).getMoonPhase())));
      // The dialog is created only after every field has been filled, so a throw above skips it.
      final Dialog dialog = new Dialog(context);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(detailView);
      dialog.show();

      WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
      lp.copyFrom(dialog.getWindow().getAttributes());
      lp.width = WindowManager.LayoutParams.MATCH_PARENT;
      lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
      lp.gravity = Gravity.CENTER;
      dialog.getWindow().setAttributes(lp);

      detailCloseIcon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          try {
            dialog.dismiss();
          } catch (Exception e) {
            DebugLog.loge(e);
          }
        }
      });
    } catch (Exception e) {
      // Failures are logged through DebugLog, and nothing is shown if the throw came before
      // show().
      DebugLog.loge(e);
    }
  }

  /**
   * To show informations about daily or hourly data.
   *
   * @param daily  day data to display, used when not null
   * @param hourly hour data to display when daily is null
   */
  public void showHourlyDetailDialog(final Context context,
                                     final DataDay daily, final DataHour hourly,
                                     final int timezone, String hourlyFormat, String moonPhase) {
    // Lazy inflation of dialog_weather_detail_item; unlike the other two methods nothing here is
    // wrapped in a try, so a null field or a bad number throws to the caller.
    if (hourlyView == null) {
      hourlyView = LayoutInflater.from(context).inflate(R.layout.dialog_weather_detail_item, null);
      hourlySummaryText = hourlyView.findViewById(R.id.tv_summary_item);
      hourlyTimeText = hourlyView.findViewById(R.id.tvTimeHour);
      hourlyDateText = hourlyView.findViewById(R.id.tvDateHourly);
      hourlyHumidityText = hourlyView.findViewById(R.id.tvHumidity);
      hourlyRainChanceText = hourlyView.findViewById(R.id.tv_chance_of_rain);
      hourlyPrecipitationText = hourlyView.findViewById(R.id.tvPrecipitation);
      hourlyWindSpeedText = hourlyView.findViewById(R.id.tvWidSpeed);
      hourlyApparentTempText = hourlyView.findViewById(R.id.tvWillChill);
      hourlyDewPointText = hourlyView.findViewById(R.id.tvDewPoint);
      hourlyCloudCoverText = hourlyView.findViewById(R.id.tvCloudCover);
      hourlyPressureText = hourlyView.findViewById(R.id.tvPressure);
      hourlyWeatherIcon = hourlyView.findViewById(R.id.ivWeather);
      hourlyTemperatureText = hourlyView.findViewById(R.id.tvTemperature);
      hourlyMinTemperatureText = hourlyView.findViewById(R.id.tvMinTemperature);
      hourlyMaxTemperatureText = hourlyView.findViewById(R.id.tvMaxTemperature);
      hourlyWindDirectionText = hourlyView.findViewById(R.id.tvWindDrect);
      hourlyDayText = hourlyView.findViewById(R.id.tvDay);
      hourlyUnitText = hourlyView.findViewById(R.id.tvTypeTemperature);
      temperatureLayout = hourlyView.findViewById(R.id.llTemperature);
      minMaxTemperatureLayout = hourlyView.findViewById(R.id.llMinMaxTemperature);
      hourlyOzoneText = hourlyView.findViewById(R.id.tv_ozone);
      hourlyUvIndexText = hourlyView.findViewById(R.id.tv_uv_index);
      hourlySunriseText = hourlyView.findViewById(R.id.tv_sunrise);
      hourlySunsetText = hourlyView.findViewById(R.id.tv_sunset);
      hourlyMoonPhaseText = hourlyView.findViewById(R.id.tv_moon_phases);
      hourlyCloseIcon = hourlyView.findViewById(R.id.iv_close_dialog);
    }
    // Five decimals here against six in showWeatherDetailDialog, e.g. 0.1234567 shows 0.12346.
    // ic_cloudy_max stays the icon only when both daily and hourly are null; then no text is
    // updated and the cached view keeps what the last call wrote.
    final DecimalFormat decimalFormat = new DecimalFormat("#0.#####");
    int icon = R.drawable.ic_cloudy_max;
    // daily wins whenever it is not null, and hourly is then ignored. Because the view is cached,
    // each branch sets the visibility of the sunrise and sunset rows, the day label and both
    // temperature layouts, undoing what the previous mode left.
    if (daily != null) {
      hourlyView.findViewById(R.id.ll_sunrise).setVisibility(View.VISIBLE);
      hourlyView.findViewById(R.id.ll_sunset).setVisibility(View.VISIBLE);
      hourlyDayText.setVisibility(View.VISIBLE);
      temperatureLayout.setVisibility(View.GONE);
      minMaxTemperatureLayout.setVisibility(View.VISIBLE);

      // A day shows its apparent maximum in the apparent-temperature slot and a min/max pair in
      // place of one temperature; hourlyUnitText is not touched here, so it keeps the letter from
      // the last hourly call or the layout default.
      if (isFahrenheit(context)) {
        hourlyApparentTempText.setText(String.valueOf(Math.round(daily.getApparentTemperatureMax())));
        hourlyDewPointText.setText(String.valueOf(Math.round(daily.getDewPoint())));
        hourlyMaxTemperatureText.setText(String.valueOf(Math.round(daily.getTemperatureMax())));
        hourlyMinTemperatureText.setText(String.valueOf(Math.round(daily.getTemperatureMin())));
      } else {
        hourlyApparentTempText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(daily.getApparentTemperatureMax()))));
        hourlyDewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(daily.getDewPoint()))));
        hourlyMaxTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(daily.getTemperatureMax()))));
        hourlyMinTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(daily.getTemperatureMin()))));
      }

      if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
        hourlyPrecipitationText.setText(decimalFormat.format(WeatherUtils.inchesToMillimeters(daily.getPrecipIntensity())) + " "
            + context.getString(R.string.unit_mm));
      } else {
        hourlyPrecipitationText.setText(decimalFormat.format(daily.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
      }

      if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
        hourlyPressureText.setText(String.valueOf(Math.round(WeatherUtils.mbarToMmHg(daily.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
      } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
        hourlyPressureText.setText(String.valueOf(Math.round(WeatherUtils.mbarToInHg(daily.getPressure()))) + " " + context.getString(R.string.unit_inHg));
      } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
        hourlyPressureText.setText(String.valueOf(Math.round(daily.getPressure())) + " " + context.getString(R.string.unit_hPa));
      } else {
        hourlyPressureText.setText(String.valueOf(Math.round(daily.getPressure())) + " " + context.getString(R.string.unit_mbar));
      }

      // The same unit order and miles fallback as showCurrentlyDialog; the result goes in without
      // a direction, since the direction has its own view here.
      if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
        hourlyWindSpeedText.setText(Math.round(WeatherUtils.mphToKmh(daily.getWindSpeed())) + " " + context.getString(R.string.distance_km));
      } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
        hourlyWindSpeedText.setText(Math.round(WeatherUtils.mphToMs(daily.getWindSpeed())) + " " + context.getString(R.string.distance_ms));
      } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
        hourlyWindSpeedText.setText(Math.round(WeatherUtils.mphToKnot(daily.getWindSpeed())) + " " + context.getString(R.string.distance_knot));
      } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
        hourlyWindSpeedText.setText(Math.round(WeatherUtils.mphToFts(daily.getWindSpeed())) + " " + context.getString(R.string.distance_fts));
      } else {
        hourlyWindSpeedText.setText(Math.round(daily.getWindSpeed()) + " " + context.getString(R.string.distance_mi));
      }

      StringBuilder uvText = new StringBuilder();
      uvText.append((int) (daily.getUvIndex())).append(" ");
      uvText.append("(").append(WeatherUtils.getUvIndexLevel(context, daily.getUvIndex())).append(")");
      hourlyUvIndexText.setText(uvText.toString());
      // Percent texts in this dialog put a space before %, e.g. 0.42 gives 42 %, while
      // showWeatherDetailDialog writes 42%.
      hourlyCloudCoverText.setText(Math.round(daily.getCloudCover() * 100.0) + " %");
      // The date line uses the caller's hourlyFormat through formatDate, and the time line uses
      // the pattern from getTimePattern; the day label is cleared but left visible.
      String date = WeatherUtils.formatDate(daily.getTime(), hourlyFormat, context);
      hourlySummaryText.setText(WeatherUtils.translateSummary(daily.getSummary(), context));
      hourlyDayText.setText("");
      hourlyDateText.setText(date);
      hourlyTimeText.setText(DateHelper.formatWithPattern(daily.getTime() * 1000L, timezone, WeatherUtils.getTimePattern(context)));
      hourlyHumidityText.setText(String.valueOf(Math.round(daily.getHumidity() * 100.0)) + " %");
      hourlyTemperatureText.setVisibility(View.GONE);

      // These rows are visible only in this branch; the hourly branch hides them rather than
      // clearing them.
      if (!is12HourFormat(context)) {
        hourlySunriseText.setText(DateHelper.formatWithPattern(daily.getSunriseTime() * 1000L, timezone, "HH:mm"));
        hourlySunsetText.setText(DateHelper.formatWithPattern(daily.getSunsetTime() * 1000L, timezone, "HH:mm"));
      } else {
        hourlySunriseText.setText(DateHelper.formatWithPattern(daily.getSunriseTime() * 1000L, timezone, "hh:mm a"));
        hourlySunsetText.setText(DateHelper.formatWithPattern(daily.getSunsetTime() * 1000L, timezone, "hh:mm a"));
      }

      hourlyWindDirectionText.setText(WeatherUtils.getWindDirection(daily.getWindBearing(), context));
      // The day's own moon phase string is used here; the moonPhase parameter is read only in the
      // hourly branch.
      hourlyMoonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(daily.getMoonPhase()), context));
      StringBuilder precipType = new StringBuilder();

      // As in showWeatherDetailDialog, the type label is left out when isPrecipTypeUnknown, and
      // trim then turns text such as " 20%" into "20%".
      if (!WeatherUtils.isPrecipTypeUnknown(context, daily.getPrecipType())) {
        precipType.append("(").append(WeatherUtils.getPrecipTypeName(context, daily.getPrecipType())).append(")");
      }

      try {
        precipType.append(" ").append((int) (Float.parseFloat(daily.getPrecipProbability() == null ? "0" : daily.getPrecipProbability()) * 100));
      } catch (NumberFormatException e) {
        precipType.append(" 0");
      }

      precipType.append("%");
      hourlyRainChanceText.setText(precipType.toString().trim());
      // Ozone is printed as getOzone returns it, without rounding, followed by the Dobson unit
      // string.
      hourlyOzoneText.setText(daily.getOzone() + " " + context.getString(R.string.unit_dobson));
      // The same icon choice as the other dialogs, including the Humid override.
      icon = WeatherUtils.getWeatherIconResource(daily.getIcon());

      if (daily.getSummary().contains("Humid")) {
        icon = R.drawable.humidity;
      }
    } else if (hourly != null) {
      // An hour has no sunrise or sunset rows and no day label, and it shows one temperature with
      // its unit letter instead of a range.
      hourlyView.findViewById(R.id.ll_sunrise).setVisibility(View.GONE);
      hourlyView.findViewById(R.id.ll_sunset).setVisibility(View.GONE);
      hourlyDayText.setVisibility(View.GONE);
      temperatureLayout.setVisibility(View.VISIBLE);
      minMaxTemperatureLayout.setVisibility(View.GONE);
      hourlyTemperatureText.setVisibility(View.VISIBLE);

      if (isFahrenheit(context)) {
        hourlyDewPointText.setText(String.valueOf(Math.round(hourly.getDewPoint())));
        hourlyApparentTempText.setText(String.valueOf(Math.round(hourly.getApparentTemperature())));
        hourlyTemperatureText.setText(String.valueOf(Math.round(hourly.getTemperature())));
        hourlyUnitText.setText("F");
      } else {
        hourlyDewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hourly.getDewPoint()))));
        hourlyApparentTempText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hourly.getApparentTemperature()))));
        hourlyTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hourly.getTemperature()))));
        hourlyUnitText.setText("C");
      }

      // Pressure, precipitation and wind follow the same unit preferences and fallbacks as the
      // daily branch, applied to the hour's values.
      if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
        hourlyPressureText.setText(String.valueOf(Math.round(WeatherUtils.mbarToMmHg(hourly.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
      } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
        hourlyPressureText.setText(String.valueOf(Math.round(WeatherUtils.mbarToInHg(hourly.getPressure()))) + " " + context.getString(R.string.unit_inHg));
      } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
        hourlyPressureText.setText(String.valueOf(Math.round(hourly.getPressure())) + " " + context.getString(R.string.unit_hPa));
      } else {
        hourlyPressureText.setText(String.valueOf(Math.round(hourly.getPressure())) + " " + context.getString(R.string.unit_mbar));
      }

      if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
        hourlyPrecipitationText.setText(decimalFormat.format(WeatherUtils.inchesToMillimeters(hourly.getPrecipIntensity())) + " "
            + context.getString(R.string.unit_mm));
      } else {
        hourlyPrecipitationText.setText(decimalFormat.format(hourly.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
      }

      if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
        hourlyWindSpeedText.setText(Math.round(WeatherUtils.mphToKmh(hourly.getWindSpeed())) + " " + context.getString(R.string.distance_km));
      } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
        hourlyWindSpeedText.setText(Math.round(WeatherUtils.mphToMs(hourly.getWindSpeed())) + " " + context.getString(R.string.distance_ms));
      } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
        hourlyWindSpeedText.setText(Math.round(WeatherUtils.mphToKnot(hourly.getWindSpeed())) + " " + context.getString(R.string.distance_knot));
      } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
        hourlyWindSpeedText.setText(Math.round(WeatherUtils.mphToFts(hourly.getWindSpeed())) + " " + context.getString(R.string.distance_fts));
      } else {
        hourlyWindSpeedText.setText(Math.round(hourly.getWindSpeed()) + " " + context.getString(R.string.distance_mi));
      }

      StringBuilder uvBuilder = new StringBuilder();
      uvBuilder.append((int) (hourly.getUvIndex())).append(" ");
      uvBuilder.append("(").append(WeatherUtils.getUvIndexLevel(context, hourly.getUvIndex())).append(")");
      hourlyUvIndexText.setText(uvBuilder.toString());

      // Unlike the daily branch, the time pattern here comes from is12HourFormat rather than
      // getTimePattern, and the date line uses formatWithOffset.
      if (!is12HourFormat(context)) {
        hourlyTimeText.setText(DateHelper.formatWithPattern(hourly.getTime() * 1000L, timezone, "HH:mm"));
      } else {
        hourlyTimeText.setText(DateHelper.formatWithPattern(hourly.getTime() * 1000L, timezone, "hh:mm a"));
      }

      hourlySummaryText.setText(WeatherUtils.translateSummary(hourly.getSummary(), context));
      hourlyDateText.setText(DateHelper.formatWithOffset(context, hourly.getTime() * 1000L, timezone));
      hourlyCloudCoverText.setText(String.valueOf(Math.round(hourly.getCloudCover() * 100.0)) + " %");
      hourlyHumidityText.setText(String.valueOf(Math.round(hourly.getHumidity() * 100.0)) + " %");
      hourlyWindDirectionText.setText(WeatherUtils.getWindDirection(hourly.getWindBearing(), context));
      // An hour carries no moon phase of its own, so the caller's moonPhase string is parsed; a
      // null or non-numeric string throws out of the method.
      hourlyMoonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(moonPhase), context));
      StringBuilder precipType = new StringBuilder();
      // Here the type label is always included, as in showCurrentlyDialog, even when the type is
      // unknown.
      precipType.append("(").append(WeatherUtils.getPrecipTypeName(context, hourly.getPrecipType())).append(")");

      try {
        precipType.append(" ").append((int) (Float.parseFloat(hourly.getPrecipProbability() == null ? "0" : hourly.getPrecipProbability()) * 100));
      } catch (NumberFormatException e) {
        precipType.append(" 0");
      }

      precipType.append("%");
      hourlyRainChanceText.setText(precipType.toString().trim());
      hourlyOzoneText.setText(hourly.getOzone() + " " + context.getString(R.string.unit_dobson));
      icon = WeatherUtils.getWeatherIconResource(hourly.getIcon());

      if (hourly.getSummary().contains("Humid")) {
        icon = R.drawable.humidity;
      }
    }
    // This runs after the branches, so whichever icon was chosen, or the ic_cloudy_max default,
    // reaches the view.
    hourlyWeatherIcon.setImageResource(icon);

    // The view is detached after it has been filled and before the new Dialog takes it in
    // setContentView.
    if (hourlyView.getParent() != null) {
      ((ViewGroup) hourlyView.getParent()).removeAllViews();
    }
    final Dialog dialog = new Dialog(context);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(hourlyView);
    dialog.show();

    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
    lp.copyFrom(dialog.getWindow().getAttributes());
    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    lp.gravity = Gravity.CENTER;
    dialog.getWindow().setAttributes(lp);

    // This replaces the previous listener, so closing dismisses the dialog from this call.
    hourlyCloseIcon.setOnClickListener(view -> {
      try {
        dialog.dismiss();
      } catch (Exception e) {
        DebugLog.loge(e);
      }
    });
  }

  /**
   * True only when the stored string is true in any letter case; a missing key or any other value,
   * including null, gives false, so Celsius is the default.
   */
  public boolean isFahrenheit(Context context) {
    return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
  }

  /**
   * The same parsing rule: only true, in any case, selects the 12-hour hh:mm a pattern, and
   * otherwise the callers use the 24-hour HH:mm.
   */
  public boolean is12HourFormat(Context context) {
    return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
  }
}
