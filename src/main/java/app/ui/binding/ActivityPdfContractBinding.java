/*
 * Binds the PDF contract screen, a LinearLayout root with a PDFView, a check box and a confirm
 * button. inflate creates the view from the layout resource, and bind looks up the three children
 * by id. bind returns them together or throws a NullPointerException that names the first missing
 * one.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cylaren.asatrader.R;
import com.github.barteksc.pdfviewer.PDFView;

public final class ActivityPdfContractBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootView;

  @NonNull
  public final Button confirmButton;

  @NonNull
  public final AppCompatCheckBox contractCheckBox;

  /**
   * bind only locates this viewer; nothing here loads a document into it.
   */
  @NonNull
  public final PDFView pdfViewer;

  public ActivityPdfContractBinding(@NonNull LinearLayout rootView,
      @NonNull Button confirmButton, @NonNull AppCompatCheckBox contractCheckBox,
      @NonNull PDFView pdfViewer) {
    this.rootView = rootView;
    this.confirmButton = confirmButton;
    this.contractCheckBox = contractCheckBox;
    this.pdfViewer = pdfViewer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPdfContractBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPdfContractBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only informs layout params. Attachment happens below, so the
    // returned binding always wraps the layout root and not the parent.
    View root = inflater.inflate(R.layout.activity_pdf_contract, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPdfContractBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the exception.
    int id;
    // The order of lookups fixes which id is reported: if both the check box and the viewer are
    // missing, the message names the check box.
    missingId: {
      id = R.id.confirmButton;
      Button confirmButton = ViewBindings.findChildViewById(rootView, id);
      if (confirmButton == null) {
        break missingId;
      }

      id = R.id.contractCheckBox;
      AppCompatCheckBox contractCheckBox = ViewBindings.findChildViewById(rootView, id);
      if (contractCheckBox == null) {
        break missingId;
      }

      id = R.id.pdfViewer;
      PDFView pdfViewer = ViewBindings.findChildViewById(rootView, id);
      if (pdfViewer == null) {
        break missingId;
      }

      return new ActivityPdfContractBinding((LinearLayout) rootView, confirmButton, contractCheckBox,
          pdfViewer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
