/*
 * Extends the support checkbox preference so that its title can wrap onto several lines; the
 * constructors only pass their arguments to the superclass, and the one added behaviour runs each
 * time the preference row is bound.
 */
package com.lanvelin.idalailamp3offline;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Subclass to enable multi-line titles for preferences.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {
  public CustomCheckboxPreference(final Context context) {
    super(context);
  }

  public CustomCheckboxPreference(final Context context, final AttributeSet attrs) {
    super(context, attrs);
  }

  public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr, final int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  public final void onBindViewHolder(final PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
    // Runs after the superclass has bound the row, so the title view has its text already; a
    // layout without the standard title id is left as it is.
    final TextView title = (TextView) holder.findViewById(android.R.id.title);
    if (title != null) {
      // Turns off single-line mode so long titles wrap instead of being cut off.
      title.setSingleLine(false);
    }
  }
}
