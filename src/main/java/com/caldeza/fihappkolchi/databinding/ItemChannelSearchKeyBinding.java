/*
 * Wraps the item_channel_search_key layout, whose root is itself an AppCompatButton, so the holder
 * has no child fields. inflate creates the view from the layout, and bind casts that root and
 * stores it.
 */
package com.caldeza.fihappkolchi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;

import com.caldeza.fihappkolchi.R;

public final class ItemChannelSearchKeyBinding implements ViewBinding {
  @NonNull
  private final AppCompatButton rootView;

  private ItemChannelSearchKeyBinding(@NonNull AppCompatButton rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public AppCompatButton getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChannelSearchKeyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChannelSearchKeyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; the view is added to it only when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.item_channel_search_key, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChannelSearchKeyBinding bind(@NonNull View rootView) {
    // A null argument becomes a NullPointerException naming rootView. A non-null view of another
    // class fails instead with ClassCastException at the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ItemChannelSearchKeyBinding((AppCompatButton) rootView);
  }
}
