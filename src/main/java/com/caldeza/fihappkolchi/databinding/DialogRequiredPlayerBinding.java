/*
 * Binds the required-player dialog layout to five typed fields on a ScrollView root. The inflate
 * overloads inflate the layout and hand its root to bind. bind looks up the dismiss button, icon,
 * install button, name and title in that order, throwing on the first one missing. An instance
 * therefore always has all five views, and getRoot returns the ScrollView.
 */
package com.caldeza.fihappkolchi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldeza.fihappkolchi.R;

/**
 * Because a ScrollView holds a single direct child, and findChildViewById calls findViewById on
 * each child, all five views are found within that one child's subtree.
 */
public final class DialogRequiredPlayerBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button RequiredPlayerDismiss;

  @NonNull
  public final ImageView RequiredPlayerIcon;

  @NonNull
  public final Button RequiredPlayerInstall;

  @NonNull
  public final TextView RequiredPlayerName;

  @NonNull
  public final TextView RequiredPlayerTitle;

  /**
   * The constructor is private so that only bind builds instances. RequiredPlayerDismiss and
   * RequiredPlayerInstall are both Buttons, so their argument order in bind must match this list
   * exactly.
   */
  private DialogRequiredPlayerBinding(@NonNull ScrollView rootView,
      @NonNull Button RequiredPlayerDismiss, @NonNull ImageView RequiredPlayerIcon,
      @NonNull Button RequiredPlayerInstall, @NonNull TextView RequiredPlayerName,
      @NonNull TextView RequiredPlayerTitle) {
    this.rootView = rootView;
    this.RequiredPlayerDismiss = RequiredPlayerDismiss;
    this.RequiredPlayerIcon = RequiredPlayerIcon;
    this.RequiredPlayerInstall = RequiredPlayerInstall;
    this.RequiredPlayerName = RequiredPlayerName;
    this.RequiredPlayerTitle = RequiredPlayerTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogRequiredPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogRequiredPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached so that the returned view is the ScrollView root that bind
    // expects; attaching through addView needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_required_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogRequiredPlayerBinding bind(@NonNull View rootView) {
    int id;
    // A break leaves id naming the failed lookup. For example, a layout whose install button is
    // missing stops with id equal to R.id.RequiredPlayerInstall, after the dismiss button and icon
    // were found.
    missingId: {
      id = R.id.RequiredPlayerDismiss;
      Button RequiredPlayerDismiss = ViewBindings.findChildViewById(rootView, id);
      if (RequiredPlayerDismiss == null) {
        break missingId;
      }

      id = R.id.RequiredPlayerIcon;
      ImageView RequiredPlayerIcon = ViewBindings.findChildViewById(rootView, id);
      if (RequiredPlayerIcon == null) {
        break missingId;
      }

      id = R.id.RequiredPlayerInstall;
      Button RequiredPlayerInstall = ViewBindings.findChildViewById(rootView, id);
      if (RequiredPlayerInstall == null) {
        break missingId;
      }

      id = R.id.RequiredPlayerName;
      TextView RequiredPlayerName = ViewBindings.findChildViewById(rootView, id);
      if (RequiredPlayerName == null) {
        break missingId;
      }

      id = R.id.RequiredPlayerTitle;
      TextView RequiredPlayerTitle = ViewBindings.findChildViewById(rootView, id);
      if (RequiredPlayerTitle == null) {
        break missingId;
      }

      // If the layout's root is not a ScrollView, this cast throws a ClassCastException.
      return new DialogRequiredPlayerBinding((ScrollView) rootView, RequiredPlayerDismiss,
          RequiredPlayerIcon, RequiredPlayerInstall, RequiredPlayerName, RequiredPlayerTitle);
    }
    // The message gives the resource name of only the first missing ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
