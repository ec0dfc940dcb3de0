/*
 * Binds the item_server_one_event layout. inflate creates the tree from the layout and passes its
 * root to bind, which looks up seven child views in a fixed order and builds a holder of them plus
 * the LinearLayout root. Any absent view stops the whole bind with a NullPointerException naming
 * that view's resource, so callers get either every reference or none. getRoot returns the same
 * root instance on each call.
 */
package com.caldeza.fihappkolchi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caldeza.fihappkolchi.R;

public final class ItemServerOneEventBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView AwayBadge;

  @NonNull
  public final TextView EventTime;

  @NonNull
  public final TextView EventTitle;

  @NonNull
  public final ImageView HomeBadge;

  @NonNull
  public final TextView LiveBadge;

  @NonNull
  public final ImageView Poster;

  /**
   * Typed as FrameLayout, so the view with this id in the layout must be a FrameLayout or a
   * subclass, or the typed lookup in bind throws ClassCastException.
   */
  @NonNull
  public final FrameLayout TeamArtwork;

  private ItemServerOneEventBinding(@NonNull LinearLayout rootView, @NonNull ImageView AwayBadge,
      @NonNull TextView EventTime, @NonNull TextView EventTitle, @NonNull ImageView HomeBadge,
      @NonNull TextView LiveBadge, @NonNull ImageView Poster, @NonNull FrameLayout TeamArtwork) {
    this.rootView = rootView;
    this.AwayBadge = AwayBadge;
    this.EventTime = EventTime;
    this.EventTitle = EventTitle;
    this.HomeBadge = HomeBadge;
    this.LiveBadge = LiveBadge;
    this.Poster = Poster;
    this.TeamArtwork = TeamArtwork;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemServerOneEventBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemServerOneEventBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation uses parent only for layout params; attaching happens separately, so bind receives
    // the same root whether or not it was added.
    View root = inflater.inflate(R.layout.item_server_one_event, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemServerOneEventBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in declaration order, and each stores its id before searching, so when several
    // views are missing only the first is reported. With AwayBadge, EventTime and EventTitle
    // present but HomeBadge and LiveBadge absent, the block breaks with id equal to
    // R.id.HomeBadge.
    missingId: {
      id = R.id.AwayBadge;
      ImageView AwayBadge = ViewBindings.findChildViewById(rootView, id);
      if (AwayBadge == null) {
        break missingId;
      }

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

      id = R.id.HomeBadge;
      ImageView HomeBadge = ViewBindings.findChildViewById(rootView, id);
      if (HomeBadge == null) {
        break missingId;
      }

      id = R.id.LiveBadge;
      TextView LiveBadge = ViewBindings.findChildViewById(rootView, id);
      if (LiveBadge == null) {
        break missingId;
      }

      id = R.id.Poster;
      ImageView Poster = ViewBindings.findChildViewById(rootView, id);
      if (Poster == null) {
        break missingId;
      }

      id = R.id.TeamArtwork;
      FrameLayout TeamArtwork = ViewBindings.findChildViewById(rootView, id);
      if (TeamArtwork == null) {
        break missingId;
      }

      return new ItemServerOneEventBinding((LinearLayout) rootView, AwayBadge, EventTime,
          EventTitle, HomeBadge, LiveBadge, Poster, TeamArtwork);
    }
    // getResourceName turns the int id into its full package:type/name string for the message; it
    // runs only on the failure path.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
