/*
 * Binds the server-one events layout to five typed fields on a LinearLayout root. The inflate
 * overloads inflate the layout and pass its root to bind. bind looks up Close, Events, Refresh,
 * Status and Title in that order and throws on the first one missing, so any instance it returns
 * holds every view.
 */
package com.caldeza.fihappkolchi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldeza.fihappkolchi.R;

public final class ActivityServerOneEventsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Close is typed as ImageView, so the layout must declare an ImageView or a subclass under this
   * ID, or the cast in bind fails.
   */
  @NonNull
  public final ImageView Close;

  @NonNull
  public final RecyclerView Events;

  @NonNull
  public final AppCompatButton Refresh;

  @NonNull
  public final TextView Status;

  @NonNull
  public final TextView Title;

  private ActivityServerOneEventsBinding(@NonNull LinearLayout rootView, @NonNull ImageView Close,
      @NonNull RecyclerView Events, @NonNull AppCompatButton Refresh, @NonNull TextView Status,
      @NonNull TextView Title) {
    this.rootView = rootView;
    this.Close = Close;
    this.Events = Events;
    this.Refresh = Refresh;
    this.Status = Status;
    this.Title = Title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityServerOneEventsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityServerOneEventsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated without attaching so that the returned view is the layout's root,
    // which bind needs. A requested attach then goes through addView, which requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.activity_server_one_events, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityServerOneEventsBinding bind(@NonNull View rootView) {
    int id;
    // A break leaves id set to the ID that failed. For example, a layout lacking Refresh reaches
    // the throw with id equal to R.id.Refresh, after Close and Events were found.
    missingId: {
      id = R.id.Close;
      ImageView Close = ViewBindings.findChildViewById(rootView, id);
      if (Close == null) {
        break missingId;
      }

      id = R.id.Events;
      RecyclerView Events = ViewBindings.findChildViewById(rootView, id);
      if (Events == null) {
        break missingId;
      }

      id = R.id.Refresh;
      AppCompatButton Refresh = ViewBindings.findChildViewById(rootView, id);
      if (Refresh == null) {
        break missingId;
      }

      id = R.id.Status;
      TextView Status = ViewBindings.findChildViewById(rootView, id);
      if (Status == null) {
        break missingId;
      }

      id = R.id.Title;
      TextView Title = ViewBindings.findChildViewById(rootView, id);
      if (Title == null) {
        break missingId;
      }

      // A root of any class other than LinearLayout fails this cast with a ClassCastException.
      return new ActivityServerOneEventsBinding((LinearLayout) rootView, Close, Events, Refresh,
          Status, Title);
    }
    // The numeric ID is converted to its resource name, so the message names the missing entry
    // rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
