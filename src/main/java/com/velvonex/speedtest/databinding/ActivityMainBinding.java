/*
 * Binds the main screen's views to typed, final fields so that an activity can use them without
 * looking each one up again. The two inflate methods build the view tree from the activity_main
 * layout and pass its root to bind. bind finds each required child by id, in a fixed order, and
 * passes all of them to the private constructor, which stores them. The root must be a ScrollView,
 * because bind casts it to that type. If any id is missing, bind returns no binding and instead
 * throws a NullPointerException that names the first missing resource.
 */
package com.velvonex.speedtest.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velvonex.speedtest.R;

/**
 * Holds the root plus 35 child views, one field for each id that bind looks up. The fields are
 * public and final, so callers read them directly and cannot replace them after construction.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which returns it with the ViewBinding return
   * type narrowed to ScrollView.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout boxIp;

  @NonNull
  public final ImageButton btnCopyIp;

  @NonNull
  public final AppCompatButton btnCopyReport;

  @NonNull
  public final AppCompatButton btnLangEn;

  @NonNull
  public final AppCompatButton btnLangRu;

  @NonNull
  public final ImageButton btnRefreshIp;

  @NonNull
  public final AppCompatButton btnStartTest;

  @NonNull
  public final AppCompatButton btnTabAuto;

  @NonNull
  public final AppCompatButton btnTabEu;

  @NonNull
  public final AppCompatButton btnTabRu;

  /**
   * rowAvg, rowIpv6 and the three rowTest fields hold whole rows or containers, so callers can
   * change a group as one unit while the TextView fields hold its single cells.
   */
  @NonNull
  public final TableRow rowAvg;

  @NonNull
  public final LinearLayout rowIpv6;

  @NonNull
  public final TableRow rowTest1;

  @NonNull
  public final TableRow rowTest2;

  @NonNull
  public final TableRow rowTest3;

  @NonNull
  public final TextView tvBadge;

  @NonNull
  public final TextView tvCountryCity;

  @NonNull
  public final TextView tvDown1;

  @NonNull
  public final TextView tvDown2;

  @NonNull
  public final TextView tvDown3;

  @NonNull
  public final TextView tvDownAvg;

  @NonNull
  public final TextView tvFooterSignature;

  @NonNull
  public final TextView tvIpv6;

  @NonNull
  public final TextView tvIsp;

  @NonNull
  public final TextView tvPing1;

  @NonNull
  public final TextView tvPing2;

  @NonNull
  public final TextView tvPing3;

  @NonNull
  public final TextView tvPingAvg;

  @NonNull
  public final TextView tvProgress;

  @NonNull
  public final TextView tvPublicIp;

  @NonNull
  public final TextView tvServerSubtitle;

  @NonNull
  public final TextView tvUp1;

  @NonNull
  public final TextView tvUp2;

  @NonNull
  public final TextView tvUp3;

  @NonNull
  public final TextView tvUpAvg;

  /**
   * Private, so bind is the only way to build an instance. That guarantees every field was checked
   * as non-null before the object exists.
   */
  private ActivityMainBinding(@NonNull ScrollView rootView, @NonNull LinearLayout boxIp,
      @NonNull ImageButton btnCopyIp, @NonNull AppCompatButton btnCopyReport,
      @NonNull AppCompatButton btnLangEn, @NonNull AppCompatButton btnLangRu,
      @NonNull ImageButton btnRefreshIp, @NonNull AppCompatButton btnStartTest,
      @NonNull AppCompatButton btnTabAuto, @NonNull AppCompatButton btnTabEu,
      @NonNull AppCompatButton btnTabRu, @NonNull TableRow rowAvg, @NonNull LinearLayout rowIpv6,
      @NonNull TableRow rowTest1, @NonNull TableRow rowTest2, @NonNull TableRow rowTest3,
      @NonNull TextView tvBadge, @NonNull TextView tvCountryCity, @NonNull TextView tvDown1,
      @NonNull TextView tvDown2, @NonNull TextView tvDown3, @NonNull TextView tvDownAvg,
      @NonNull TextView tvFooterSignature, @NonNull TextView tvIpv6, @NonNull TextView tvIsp,
      @NonNull TextView tvPing1, @NonNull TextView tvPing2, @NonNull TextView tvPing3,
      @NonNull TextView tvPingAvg, @NonNull TextView tvProgress, @NonNull TextView tvPublicIp,
      @NonNull TextView tvServerSubtitle, @NonNull TextView tvUp1, @NonNull TextView tvUp2,
      @NonNull TextView tvUp3, @NonNull TextView tvUpAvg) {
    // The assignments only copy arguments into fields, so their order has no effect. The argument
    // order must still match the call in bind exactly, because many parameters share a type, and a
    // swap would compile but wire the wrong views.
    this.rootView = rootView;
    this.boxIp = boxIp;
    this.btnCopyIp = btnCopyIp;
    this.btnCopyReport = btnCopyReport;
    this.btnLangEn = btnLangEn;
    this.btnLangRu = btnLangRu;
    this.btnRefreshIp = btnRefreshIp;
    this.btnStartTest = btnStartTest;
    this.btnTabAuto = btnTabAuto;
    this.btnTabEu = btnTabEu;
    this.btnTabRu = btnTabRu;
    this.rowAvg = rowAvg;
    this.rowIpv6 = rowIpv6;
    this.rowTest1 = rowTest1;
    this.rowTest2 = rowTest2;
    this.rowTest3 = rowTest3;
    this.tvBadge = tvBadge;
    this.tvCountryCity = tvCountryCity;
    this.tvDown1 = tvDown1;
    this.tvDown2 = tvDown2;
    this.tvDown3 = tvDown3;
    this.tvDownAvg = tvDownAvg;
    this.tvFooterSignature = tvFooterSignature;
    this.tvIpv6 = tvIpv6;
    this.tvIsp = tvIsp;
    this.tvPing1 = tvPing1;
    this.tvPing2 = tvPing2;
    this.tvPing3 = tvPing3;
    this.tvPingAvg = tvPingAvg;
    this.tvProgress = tvProgress;
    this.tvPublicIp = tvPublicIp;
    this.tvServerSubtitle = tvServerSubtitle;
    this.tvUp1 = tvUp1;
    this.tvUp2 = tvUp2;
    this.tvUp3 = tvUp3;
    this.tvUpAvg = tvUpAvg;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the same ScrollView that bind received, which is the view to pass to setContentView.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root is created without parent-derived layout params
    // and is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false here and attaches by hand below. Any non-null parent is still used to
    // build the root's layout params. If attachToParent is true, parent must be non-null, or the
    // addView call fails.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind is reached only after any attach, so a missing view throws after the root has already
    // been added to the parent.
    return bind(root);
  }

  /**
   * Works on any existing view tree, not just one made by inflate, such as a tree the activity
   * inflated itself. It checks all 35 ids in the same fixed sequence, and each check costs one
   * lookup under rootView.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be named in the exception.
    int id;
    // A labeled block: the first lookup that returns null breaks out to the throw below it. Only a
    // run in which every lookup succeeds reaches the return at the end, so no partial binding can
    // escape.
    missingId: {
      id = R.id.boxIp;
      // findChildViewById searches under rootView and returns null when the id is not present. It
      // is generic, so the declared local type sets the expected view class.
      LinearLayout boxIp = ViewBindings.findChildViewById(rootView, id);
      if (boxIp == null) {
        break missingId;
      }

      id = R.id.btnCopyIp;
      ImageButton btnCopyIp = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyIp == null) {
        break missingId;
      }

      id = R.id.btnCopyReport;
      AppCompatButton btnCopyReport = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyReport == null) {
        break missingId;
      }

      id = R.id.btnLangEn;
      AppCompatButton btnLangEn = ViewBindings.findChildViewById(rootView, id);
      if (btnLangEn == null) {
        break missingId;
      }

      id = R.id.btnLangRu;
      AppCompatButton btnLangRu = ViewBindings.findChildViewById(rootView, id);
      if (btnLangRu == null) {
        break missingId;
      }

      id = R.id.btnRefreshIp;
      ImageButton btnRefreshIp = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshIp == null) {
        break missingId;
      }

      id = R.id.btnStartTest;
      AppCompatButton btnStartTest = ViewBindings.findChildViewById(rootView, id);
      if (btnStartTest == null) {
        break missingId;
      }

      id = R.id.btnTabAuto;
      AppCompatButton btnTabAuto = ViewBindings.findChildViewById(rootView, id);
      if (btnTabAuto == null) {
        break missingId;
      }

      id = R.id.btnTabEu;
      AppCompatButton btnTabEu = ViewBindings.findChildViewById(rootView, id);
      if (btnTabEu == null) {
        break missingId;
      }

      id = R.id.btnTabRu;
      AppCompatButton btnTabRu = ViewBindings.findChildViewById(rootView, id);
      if (btnTabRu == null) {
        break missingId;
      }

      // The row containers are looked up in the same way as the buttons and text cells, so a
      // layout that drops a row fails here even if every cell inside it is also gone.
      id = R.id.rowAvg;
      TableRow rowAvg = ViewBindings.findChildViewById(rootView, id);
      if (rowAvg == null) {
        break missingId;
      }

      id = R.id.rowIpv6;
      LinearLayout rowIpv6 = ViewBindings.findChildViewById(rootView, id);
      if (rowIpv6 == null) {
        break missingId;
      }

      id = R.id.rowTest1;
      TableRow rowTest1 = ViewBindings.findChildViewById(rootView, id);
      if (rowTest1 == null) {
        break missingId;
      }

      id = R.id.rowTest2;
      TableRow rowTest2 = ViewBindings.findChildViewById(rootView, id);
      if (rowTest2 == null) {
        break missingId;
      }

      id = R.id.rowTest3;
      TableRow rowTest3 = ViewBindings.findChildViewById(rootView, id);
      if (rowTest3 == null) {
        break missingId;
      }

      // The lookups follow alphabetical id order, not screen order. If both tvBadge and tvUp1 were
      // missing, the exception would name tvBadge, because the first failure in this sequence
      // wins.
      id = R.id.tvBadge;
      TextView tvBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvBadge == null) {
        break missingId;
      }

      id = R.id.tvCountryCity;
      TextView tvCountryCity = ViewBindings.findChildViewById(rootView, id);
      if (tvCountryCity == null) {
        break missingId;
      }

      id = R.id.tvDown1;
      TextView tvDown1 = ViewBindings.findChildViewById(rootView, id);
      if (tvDown1 == null) {
        break missingId;
      }

      id = R.id.tvDown2;
      TextView tvDown2 = ViewBindings.findChildViewById(rootView, id);
      if (tvDown2 == null) {
        break missingId;
      }

      id = R.id.tvDown3;
      TextView tvDown3 = ViewBindings.findChildViewById(rootView, id);
      if (tvDown3 == null) {
        break missingId;
      }

      id = R.id.tvDownAvg;
      TextView tvDownAvg = ViewBindings.findChildViewById(rootView, id);
      if (tvDownAvg == null) {
        break missingId;
      }

      id = R.id.tvFooterSignature;
      TextView tvFooterSignature = ViewBindings.findChildViewById(rootView, id);
      if (tvFooterSignature == null) {
        break missingId;
      }

      id = R.id.tvIpv6;
      TextView tvIpv6 = ViewBindings.findChildViewById(rootView, id);
      if (tvIpv6 == null) {
        break missingId;
      }

      id = R.id.tvIsp;
      TextView tvIsp = ViewBindings.findChildViewById(rootView, id);
      if (tvIsp == null) {
        break missingId;
      }

      id = R.id.tvPing1;
      TextView tvPing1 = ViewBindings.findChildViewById(rootView, id);
      if (tvPing1 == null) {
        break missingId;
      }

      id = R.id.tvPing2;
      TextView tvPing2 = ViewBindings.findChildViewById(rootView, id);
      if (tvPing2 == null) {
        break missingId;
      }

      id = R.id.tvPing3;
      TextView tvPing3 = ViewBindings.findChildViewById(rootView, id);
      if (tvPing3 == null) {
        break missingId;
      }

      id = R.id.tvPingAvg;
      TextView tvPingAvg = ViewBindings.findChildViewById(rootView, id);
      if (tvPingAvg == null) {
        break missingId;
      }

      id = R.id.tvProgress;
      TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvProgress == null) {
        break missingId;
      }

      // id is reassigned before each lookup, so at any break it still holds the id that just
      // failed. The code after the block depends on that to build its message.
      id = R.id.tvPublicIp;
      TextView tvPublicIp = ViewBindings.findChildViewById(rootView, id);
      if (tvPublicIp == null) {
        break missingId;
      }

      id = R.id.tvServerSubtitle;
      TextView tvServerSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvServerSubtitle == null) {
        break missingId;
      }

      id = R.id.tvUp1;
      TextView tvUp1 = ViewBindings.findChildViewById(rootView, id);
      if (tvUp1 == null) {
        break missingId;
      }

      id = R.id.tvUp2;
      TextView tvUp2 = ViewBindings.findChildViewById(rootView, id);
      if (tvUp2 == null) {
        break missingId;
      }

      id = R.id.tvUp3;
      TextView tvUp3 = ViewBindings.findChildViewById(rootView, id);
      if (tvUp3 == null) {
        break missingId;
      }

      id = R.id.tvUpAvg;
      TextView tvUpAvg = ViewBindings.findChildViewById(rootView, id);
      if (tvUpAvg == null) {
        break missingId;
      }

      // The cast runs only after all lookups succeed. A layout whose root is not a ScrollView
      // therefore passes every id check and then fails here with a ClassCastException instead of
      // the missing-view message.
      return new ActivityMainBinding((ScrollView) rootView, boxIp, btnCopyIp, btnCopyReport,
          btnLangEn, btnLangRu, btnRefreshIp, btnStartTest, btnTabAuto, btnTabEu, btnTabRu, rowAvg,
          rowIpv6, rowTest1, rowTest2, rowTest3, tvBadge, tvCountryCity, tvDown1, tvDown2, tvDown3,
          tvDownAvg, tvFooterSignature, tvIpv6, tvIsp, tvPing1, tvPing2, tvPing3, tvPingAvg,
          tvProgress, tvPublicIp, tvServerSubtitle, tvUp1, tvUp2, tvUp3, tvUpAvg);
    }
    // getResourceName returns the full name in the form package:type/entry. For example, a missing
    // tvBadge gives "com.velvonex.speedtest:id/tvBadge", which is far more useful than the raw
    // integer id.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws instead of returning null, so callers can rely on the binding being non-null and
    // complete. A mismatch between layout and binding shows up as soon as the screen is created.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
