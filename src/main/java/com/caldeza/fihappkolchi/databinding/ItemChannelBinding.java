/*
 * Binds the item_channel layout to typed references. inflate builds the view tree from that layout
 * and hands its root to bind, which finds two TextViews and an ImageView by id. bind wraps them
 * with the LinearLayout root in a holder that does not change. bind can also be called on a root
 * that was inflated elsewhere.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldeza.fihappkolchi.R;

/**
 * Every field is final and set once in the private constructor, so a holder exists only when all
 * three child views were found.
 */
public final class ItemChannelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView EventTime;

  @NonNull
  public final TextView EventTitle;

  @NonNull
  public final ImageView Poster;

  private ItemChannelBinding(@NonNull LinearLayout rootView, @NonNull TextView EventTime,
      @NonNull TextView EventTitle, @NonNull ImageView Poster) {
    this.rootView = rootView;
    this.EventTime = EventTime;
    this.EventTitle = EventTitle;
    this.Poster = Poster;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChannelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater take layout params from it, while attachToRoot stays false
    // so that attaching is decided only by the addView call below.
    View root = inflater.inflate(R.layout.item_channel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChannelBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the lookup being tried, so the first null lookup breaks out with id naming
    // that view. For example, if EventTime is found but EventTitle is not, id is R.id.EventTitle
    // and the exception message carries that resource's name.
    missingId: {
      id = R.id.EventTime;
      TextView EventTime = ViewBindings.findChildViewById(rootView, id);
      if (EventTime == null) {
        break missingId;
      }

      id = R.id.EventTitle;
      TextView EventTitle = ViewBindings.findChildViewById(rootView, id);
      if (EventTitle == null) {
        break missingId;
      }

      id = R.id.Poster;
      ImageView Poster = ViewBindings.findChildViewById(rootView, id);
      if (Poster == null) {
        break missingId;
      }

      return new ItemChannelBinding((LinearLayout) rootView, EventTime, EventTitle, Poster);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
