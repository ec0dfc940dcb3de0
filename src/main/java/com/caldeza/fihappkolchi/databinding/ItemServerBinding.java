/*
 * Gives typed access to the item_server layout. inflate builds the tree and always finishes in
 * bind, which finds the single ServerName TextView under the LinearLayout root. bind returns both
 * in one holder, or throws if ServerName is absent.
 */
package com.caldeza.fihappkolchi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldeza.fihappkolchi.R;

public final class ItemServerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Assigned once, from bind's lookup, so it is never null in a constructed holder.
   */
  @NonNull
  public final TextView ServerName;

  private ItemServerBinding(@NonNull LinearLayout rootView, @NonNull TextView ServerName) {
    this.rootView = rootView;
    this.ServerName = ServerName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemServerBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root gets no layout params derived from a parent and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemServerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_server, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemServerBinding bind(@NonNull View rootView) {
    int id;
    // With only one lookup, the block breaks solely when ServerName is absent, so the message
    // always names R.id.ServerName. The cast of the root to LinearLayout is reached only after
    // that lookup succeeds.
    missingId: {
      id = R.id.ServerName;
      TextView ServerName = ViewBindings.findChildViewById(rootView, id);
      if (ServerName == null) {
        break missingId;
      }

      return new ItemServerBinding((LinearLayout) rootView, ServerName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
