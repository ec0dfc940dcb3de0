/*
 * Binds the server-picker layout to four typed fields on a LinearLayout root: Close, ServerList,
 * Status and Title. inflate produces the root and hands it to bind. bind looks each view up in a
 * fixed order and builds the binding only when all four exist; otherwise it throws, naming the
 * first missing ID.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldeza.fihappkolchi.R;

public final class ActivityServerPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView Close;

  @NonNull
  public final RecyclerView ServerList;

  @NonNull
  public final TextView Status;

  @NonNull
  public final TextView Title;

  /**
   * The constructor is private, so instances come only from bind, which has already checked every
   * argument for null.
   */
  private ActivityServerPickerBinding(@NonNull LinearLayout rootView, @NonNull ImageView Close,
      @NonNull RecyclerView ServerList, @NonNull TextView Status, @NonNull TextView Title) {
    this.rootView = rootView;
    this.Close = Close;
    this.ServerList = ServerList;
    this.Status = Status;
    this.Title = Title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityServerPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityServerPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached so that this call returns the layout's root; with
    // attachToParent true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.activity_server_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityServerPickerBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks here with id still set to the ID that was missing. For example, a
    // missing Status breaks with id equal to R.id.Status, and Title is never searched.
    missingId: {
      id = R.id.Close;
      ImageView Close = ViewBindings.findChildViewById(rootView, id);
      if (Close == null) {
        break missingId;
      }

      id = R.id.ServerList;
      RecyclerView ServerList = ViewBindings.findChildViewById(rootView, id);
      if (ServerList == null) {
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

      // Casting rootView to LinearLayout throws a ClassCastException if the layout's root is
      // another class.
      return new ActivityServerPickerBinding((LinearLayout) rootView, Close, ServerList, Status,
          Title);
    }
    // Only the first missing view is reported, even when several are absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
