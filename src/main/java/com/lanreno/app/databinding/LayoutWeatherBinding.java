/*
 * Declares the typed view holder for the weather layout: an abstract data-binding class whose
 * final fields point at eleven views of R.layout.layout_weather, set once by a subclass
 * constructor. Every inflate overload ends in the four-argument inflate, which passes that layout
 * id to ViewDataBinding.inflateInternal. Both bind overloads end in ViewDataBinding.bind with the
 * same id, so callers get the views without looking them up. Overloads with no component argument
 * supply DataBindingUtil.getDefaultComponent().
 */
package com.lanreno.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lanreno.app.R;

public abstract class LayoutWeatherBinding extends ViewDataBinding {

  /**
   * The view arguments must already be views of this layout cast to these types; the subclass
   * takes them from the array built by mapBindings, so their order here need not match that
   * array's order.
   */
  public LayoutWeatherBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ProgressBar progressIndicator, ImageView weatherBackground, TextView weatherCity,
      FrameLayout weatherContent, LinearLayout weatherContentBlock, TextView weatherDate,
      TextView weatherDegree, TextView weatherDescr, TextView weatherSign,
      TextView weatherTemperature, LinearLayout weatherTemperatureBlock) {
    super(_bindingComponent, _root, _localFieldCount);
    this.progressIndicator = progressIndicator;
    this.weatherBackground = weatherBackground;
    this.weatherCity = weatherCity;
    this.weatherContent = weatherContent;
    this.weatherContentBlock = weatherContentBlock;
    this.weatherDate = weatherDate;
    this.weatherDegree = weatherDegree;
    this.weatherDescr = weatherDescr;
    this.weatherSign = weatherSign;
    this.weatherTemperature = weatherTemperature;
    this.weatherTemperatureBlock = weatherTemperatureBlock;
  }

  public final ProgressBar progressIndicator;

  public final ImageView weatherBackground;

  public final TextView weatherCity;

  public final FrameLayout weatherContent;

  public final LinearLayout weatherContentBlock;

  public final TextView weatherDate;

  public final TextView weatherDegree;

  public final TextView weatherDescr;

  public final TextView weatherSign;

  public final TextView weatherTemperature;

  public final LinearLayout weatherTemperatureBlock;

  @NonNull
  public static LayoutWeatherBinding inflate(@NonNull LayoutInflater inflater) {
    // The result is not attached to any parent, because the two-argument overload below passes a
    // null parent and false.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static LayoutWeatherBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object
      component) {
    return inflate(inflater, null, false, component);
  }

  @NonNull
  @Deprecated
  public static LayoutWeatherBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup
      root, boolean attachToRoot, @Nullable Object component) {
    // With a parent and attachToRoot false, the parent only supplies layout params and the
    // inflated tree is not added to it.
    return ViewDataBinding.<LayoutWeatherBinding>inflateInternal(inflater, R.layout.layout_weather, root, attachToRoot, component);
  }

  @NonNull
  public static LayoutWeatherBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup
      root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static LayoutWeatherBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static LayoutWeatherBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds a view tree of layout_weather that already exists rather than inflating a new one; the
    // cast relies on the binding produced for that layout id being a subclass of this class.
    return (LayoutWeatherBinding)bind(component, view, R.layout.layout_weather);
  }
}
