/*
 * Binds the update layout to two fields: main, which is the LinearLayout root, and the update
 * button. inflate creates the root and calls bind. bind requires only the one child lookup, so it
 * uses a direct check instead of a labeled block.
 */
package com.caldeza.fihappkolchi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldeza.fihappkolchi.R;

public final class ActivityUpdateBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout main;

  @NonNull
  public final AppCompatButton update;

  private ActivityUpdateBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout main,
      @NonNull AppCompatButton update) {
    this.rootView = rootView;
    this.main = main;
    this.update = update;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached so that bind gets the layout's root; when attaching, parent
    // must be non-null.
    View root = inflater.inflate(R.layout.activity_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUpdateBinding bind(@NonNull View rootView) {
    // The root is cast rather than found by ID, so main and getRoot return the same object. A root
    // of any other class throws a ClassCastException here, before the lookup.
    LinearLayout main = (LinearLayout) rootView;

    int id = R.id.update;
    AppCompatButton update = ViewBindings.findChildViewById(rootView, id);
    // With a single lookup there is no need to carry id out of a block, so the throw happens
    // inline.
    if (update == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new ActivityUpdateBinding((LinearLayout) rootView, main, update);
  }
}
