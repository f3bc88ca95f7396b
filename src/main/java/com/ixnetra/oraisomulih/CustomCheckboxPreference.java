/*
 * Checkbox preference whose title may wrap onto several lines instead of being kept to a single
 * line.
 */
package com.ixnetra.oraisomulih;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

  public CustomCheckboxPreference(Context context) {
    super(context);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
  }

  @Override
  public final void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);

    TextView tvTitle = (TextView) holder.findViewById(android.R.id.title);

    if (tvTitle != null ) {
      // Runs after the superclass has bound the holder, so it overrides the single-line setting;
      // the null check covers layouts that lack a title view.
      tvTitle.setSingleLine(false);
    }
  }

}
