/*
 * Binds the match-player layout to typed fields, one per required view, so callers reach each
 * control without doing their own lookups. Both inflate overloads inflate the layout and pass its
 * root to bind. bind looks up all twenty-six views by ID and calls the private constructor only
 * when every lookup succeeds. On the first failed lookup it throws, so a returned instance never
 * holds a null view, and its root must be a FrameLayout because bind casts it to one.
 */
package com.caldeza.fihappkolchi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.caldeza.fihappkolchi.R;

/**
 * Every field is final and set once, so an instance stays tied to one inflated tree for its whole
 * life; inflating again produces a new binding rather than updating this one.
 */
public final class ActivityMatchPlayerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton Close;

  @NonNull
  public final LinearLayout ControlPanel;

  @NonNull
  public final FrameLayout Controls;

  @NonNull
  public final TextView Duration;

  @NonNull
  public final LinearLayout Feedback;

  @NonNull
  public final TextView FeedbackDetail;

  @NonNull
  public final TextView FeedbackTitle;

  @NonNull
  public final ImageButton Forward;

  @NonNull
  public final ProgressBar Loading;

  @NonNull
  public final ImageButton Next;

  @NonNull
  public final ImageButton PlayPause;

  @NonNull
  public final LinearLayout PlaybackActions;

  @NonNull
  public final TextView PlaybackMode;

  @NonNull
  public final LinearLayout PlaybackPanel;

  /**
   * The generic lookup in bind casts to each field's declared type, so the layout must declare a
   * PlayerView under this ID and a DefaultTimeBar under Timeline; any other class fails with a
   * ClassCastException rather than the missing-ID error.
   */
  @NonNull
  public final PlayerView Player;

  /**
   * PlayerFooterShade and PlayerHeaderShade are typed as plain View, so any view class under these
   * IDs passes the cast.
   */
  @NonNull
  public final View PlayerFooterShade;

  @NonNull
  public final View PlayerHeaderShade;

  @NonNull
  public final TextView Position;

  @NonNull
  public final ImageButton Previous;

  @NonNull
  public final Button Retry;

  @NonNull
  public final ImageButton Rewind;

  @NonNull
  public final LinearLayout SeekControls;

  @NonNull
  public final TextView Status;

  @NonNull
  public final MaterialButton Streams;

  @NonNull
  public final DefaultTimeBar Timeline;

  @NonNull
  public final TextView Title;

  /**
   * The constructor is private so that bind is the only way to build an instance, and it stores
   * its arguments without checking them because bind has already rejected nulls. The order of
   * arguments in bind must match this parameter list exactly. Several neighbouring parameters
   * share a type, such as the ImageButtons Forward, Next and PlayPause, so swapping two of them
   * would still compile.
   */
  private ActivityMatchPlayerBinding(@NonNull FrameLayout rootView, @NonNull ImageButton Close,
      @NonNull LinearLayout ControlPanel, @NonNull FrameLayout Controls,
      @NonNull TextView Duration, @NonNull LinearLayout Feedback,
      @NonNull TextView FeedbackDetail, @NonNull TextView FeedbackTitle,
      @NonNull ImageButton Forward, @NonNull ProgressBar Loading, @NonNull ImageButton Next,
      @NonNull ImageButton PlayPause, @NonNull LinearLayout PlaybackActions,
      @NonNull TextView PlaybackMode, @NonNull LinearLayout PlaybackPanel,
      @NonNull PlayerView Player, @NonNull View PlayerFooterShade, @NonNull View PlayerHeaderShade,
      @NonNull TextView Position, @NonNull ImageButton Previous, @NonNull Button Retry,
      @NonNull ImageButton Rewind, @NonNull LinearLayout SeekControls, @NonNull TextView Status,
      @NonNull MaterialButton Streams, @NonNull DefaultTimeBar Timeline, @NonNull TextView Title) {
    this.rootView = rootView;
    this.Close = Close;
    this.ControlPanel = ControlPanel;
    this.Controls = Controls;
    this.Duration = Duration;
    this.Feedback = Feedback;
    this.FeedbackDetail = FeedbackDetail;
    this.FeedbackTitle = FeedbackTitle;
    this.Forward = Forward;
    this.Loading = Loading;
    this.Next = Next;
    this.PlayPause = PlayPause;
    this.PlaybackActions = PlaybackActions;
    this.PlaybackMode = PlaybackMode;
    this.PlaybackPanel = PlaybackPanel;
    this.Player = Player;
    this.PlayerFooterShade = PlayerFooterShade;
    this.PlayerHeaderShade = PlayerHeaderShade;
    this.Position = Position;
    this.Previous = Previous;
    this.Retry = Retry;
    this.Rewind = Rewind;
    this.SeekControls = SeekControls;
    this.Status = Status;
    this.Streams = Streams;
    this.Timeline = Timeline;
    this.Title = Title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * This overload is the same as inflate(inflater, null, false): with no parent, the root gets no
   * layout parameters from a container and stays detached.
   */
  @NonNull
  public static ActivityMatchPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The layout is always inflated without attaching, and the root is added afterwards, so parent
   * only shapes the root's layout parameters. When attachToParent is true, parent must be non-null
   * or addView throws.
   */
  @NonNull
  public static ActivityMatchPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout's own root rather than parent, and bind needs
    // that root to find its children.
    View root = inflater.inflate(R.layout.activity_match_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMatchPlayerBinding bind(@NonNull View rootView) {
    // id is declared outside the labeled block, so after a break it still holds the ID whose
    // lookup just failed.
    int id;
    // Every failed lookup breaks to this single exit, which skips the rest and the constructor and
    // lands on the throw. Because lookups run in a fixed order, only the first missing view is
    // reported. For example, if Close and ControlPanel exist but Controls is absent, id equals
    // R.id.Controls at the break.
    missingId: {
      // Each step sets id before its lookup; reversing the two would make a failure report the
      // previous view's ID.
      id = R.id.Close;
      // findChildViewById searches the children of rootView, so rootView's own ID never matches.
      ImageButton Close = ViewBindings.findChildViewById(rootView, id);
      if (Close == null) {
        break missingId;
      }

      id = R.id.ControlPanel;
      LinearLayout ControlPanel = ViewBindings.findChildViewById(rootView, id);
      if (ControlPanel == null) {
        break missingId;
      }

      id = R.id.Controls;
      FrameLayout Controls = ViewBindings.findChildViewById(rootView, id);
      if (Controls == null) {
        break missingId;
      }

      id = R.id.Duration;
      TextView Duration = ViewBindings.findChildViewById(rootView, id);
      if (Duration == null) {
        break missingId;
      }

      id = R.id.Feedback;
      LinearLayout Feedback = ViewBindings.findChildViewById(rootView, id);
      if (Feedback == null) {
        break missingId;
      }

      id = R.id.FeedbackDetail;
      TextView FeedbackDetail = ViewBindings.findChildViewById(rootView, id);
      if (FeedbackDetail == null) {
        break missingId;
      }

      id = R.id.FeedbackTitle;
      TextView FeedbackTitle = ViewBindings.findChildViewById(rootView, id);
      if (FeedbackTitle == null) {
        break missingId;
      }

      id = R.id.Forward;
      ImageButton Forward = ViewBindings.findChildViewById(rootView, id);
      if (Forward == null) {
        break missingId;
      }

      id = R.id.Loading;
      ProgressBar Loading = ViewBindings.findChildViewById(rootView, id);
      if (Loading == null) {
        break missingId;
      }

      id = R.id.Next;
      ImageButton Next = ViewBindings.findChildViewById(rootView, id);
      if (Next == null) {
        break missingId;
      }

      id = R.id.PlayPause;
      ImageButton PlayPause = ViewBindings.findChildViewById(rootView, id);
      if (PlayPause == null) {
        break missingId;
      }

      id = R.id.PlaybackActions;
      LinearLayout PlaybackActions = ViewBindings.findChildViewById(rootView, id);
      if (PlaybackActions == null) {
        break missingId;
      }

      id = R.id.PlaybackMode;
      TextView PlaybackMode = ViewBindings.findChildViewById(rootView, id);
      if (PlaybackMode == null) {
        break missingId;
      }

      id = R.id.PlaybackPanel;
      LinearLayout PlaybackPanel = ViewBindings.findChildViewById(rootView, id);
      if (PlaybackPanel == null) {
        break missingId;
      }

      id = R.id.Player;
      PlayerView Player = ViewBindings.findChildViewById(rootView, id);
      if (Player == null) {
        break missingId;
      }

      id = R.id.PlayerFooterShade;
      View PlayerFooterShade = ViewBindings.findChildViewById(rootView, id);
      if (PlayerFooterShade == null) {
        break missingId;
      }

      id = R.id.PlayerHeaderShade;
      View PlayerHeaderShade = ViewBindings.findChildViewById(rootView, id);
      if (PlayerHeaderShade == null) {
        break missingId;
      }

      id = R.id.Position;
      TextView Position = ViewBindings.findChildViewById(rootView, id);
      if (Position == null) {
        break missingId;
      }

      id = R.id.Previous;
      ImageButton Previous = ViewBindings.findChildViewById(rootView, id);
      if (Previous == null) {
        break missingId;
      }

      id = R.id.Retry;
      Button Retry = ViewBindings.findChildViewById(rootView, id);
      if (Retry == null) {
        break missingId;
      }

      id = R.id.Rewind;
      ImageButton Rewind = ViewBindings.findChildViewById(rootView, id);
      if (Rewind == null) {
        break missingId;
      }

      id = R.id.SeekControls;
      LinearLayout SeekControls = ViewBindings.findChildViewById(rootView, id);
      if (SeekControls == null) {
        break missingId;
      }

      id = R.id.Status;
      TextView Status = ViewBindings.findChildViewById(rootView, id);
      if (Status == null) {
        break missingId;
      }

      id = R.id.Streams;
      MaterialButton Streams = ViewBindings.findChildViewById(rootView, id);
      if (Streams == null) {
        break missingId;
      }

      id = R.id.Timeline;
      DefaultTimeBar Timeline = ViewBindings.findChildViewById(rootView, id);
      if (Timeline == null) {
        break missingId;
      }

      id = R.id.Title;
      TextView Title = ViewBindings.findChildViewById(rootView, id);
      if (Title == null) {
        break missingId;
      }

      // This line is reached only when all lookups returned non-null. A layout root of any class
      // other than FrameLayout throws a ClassCastException here.
      return new ActivityMatchPlayerBinding((FrameLayout) rootView, Close, ControlPanel, Controls,
          Duration, Feedback, FeedbackDetail, FeedbackTitle, Forward, Loading, Next, PlayPause,
          PlaybackActions, PlaybackMode, PlaybackPanel, Player, PlayerFooterShade, PlayerHeaderShade,
          Position, Previous, Retry, Rewind, SeekControls, Status, Streams, Timeline, Title);
    }
    // getResourceName turns the numeric ID into its readable package:type/entry name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // No binding is partly built, because the constructor was never reached.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
