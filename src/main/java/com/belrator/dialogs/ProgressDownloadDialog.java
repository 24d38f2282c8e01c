package com.belrator.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;

import com.belrator.AppController;
import com.belrator.R;
import com.belrator.data.LibraryData;
import com.belrator.data.LibraryDataListener;
import com.belrator.data.PackageData;
import com.belrator.data.PackageDataListener;

import java.util.ArrayList;

/**
 * Dialog that runs either a library download (library data, then its home screen package) or a
 * package download with its dependencies, showing a spinner or a progress bar. It tracks one
 * request at a time: each new call overwrites the stored handler and queues.
 */
public class ProgressDownloadDialog extends Dialog implements LibraryDataListener, PackageDataListener, DialogInterface.OnCancelListener {

    /**
     * Combined package size below which showProgress shows the spinner instead of the bar. For
     * example, a queue totalling 60000 gets the spinner and one totalling 150000 gets the bar.
     */
    public static final int PROGRESSBAR_THRESHOLD = 100000;

    /**
     * setNoCancel always stores true, so this stays true and showProgress always picks the
     * container without the cancel button.
     */
    private boolean _noCancel = true;
    private boolean _isCanceled = false;
    private boolean _hasFailed = false;

    private View _loadingContainer;
    private View _loadingIndicator;
    private View _downloadingContainer;
    private View _downloadingProgress;
    /**
     * Full-width values read once in init. updateProgress scales these, so they must be the
     * layout's 100% widths.
     */
    private int _downloadingProgressMaxWidth;
    private View _downloadingCancelContainer;
    private View _downloadingCancelProgress;
    private int _downloadingCancelProgressMaxWidth;

    private int _downloadSize;
    private float _progress;

    private LibraryData _library;
    private DownloadLibraryCompleteHandler _downloadLibraryComplete;

    private PackageData _package;
    private DownloadCompleteHandler _downloadComplete;
    private ArrayList<PackageData> _packagesToDownload;
    private ArrayList<PackageData> _packagesDownloaded;

    public static class DownloadLibraryCompleteHandler {
        public void onDownloadComplete(LibraryData libraryData, boolean success) { }
    }

    public static class DownloadCompleteHandler {
        public void onDownloadComplete(PackageData pckg, boolean success) { }
    }

    public ProgressDownloadDialog(Context context) {
        super(context);
        init(context);
    }

    public ProgressDownloadDialog(Context context, int theme) {
        super(context, theme);
        init(context);
    }

    private void init(Context context) {
        // listen for dialog cancel
        setOnCancelListener(this);
        // With cancelable off, back and outside touches don't cancel. onCancel runs only when the
        // cancel button calls it.
        setCancelable(false);

        setContentView(R.layout.dialog_progress);

        _loadingContainer = findViewById(R.id.loadingContainer);
        _loadingIndicator = findViewById(R.id.loadingIndicator);

        _downloadingContainer = findViewById(R.id.downloadingContainer);
        _downloadingProgress = findViewById(R.id.downloadingProgress);

        _downloadingCancelContainer = findViewById(R.id.downloadingCancelContainer);
        _downloadingCancelProgress = findViewById(R.id.downloadingCancelProgress);

        // start with only the loading container visible
        _loadingContainer.setVisibility(View.VISIBLE);
        _downloadingContainer.setVisibility(View.INVISIBLE);
        _downloadingCancelContainer.setVisibility(View.INVISIBLE);

        // Must run before any updateProgress call, because updateProgress overwrites these same
        // layout widths.
        _downloadingProgressMaxWidth = _downloadingProgress.getLayoutParams().width;
        _downloadingCancelProgressMaxWidth = _downloadingCancelProgress.getLayoutParams().width;

        // The pivot is at the view's centre so it spins in place. Each turn takes 1000 ms, and it
        // repeats without end.
        Animation an = new RotateAnimation(0.0f, 359.0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        an.setDuration(1000);
        an.setInterpolator(context, android.R.anim.linear_interpolator);
        an.setRepeatCount(Animation.INFINITE);
        an.setFillAfter(true);
        _loadingIndicator.setAnimation(an);

        Button downloadingCancelButton = findViewById(R.id.downloadingCancelButton);
        downloadingCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() does not fire the cancel listener, so onCancel is called directly to
                // stop the packages and report failure.
                onCancel(ProgressDownloadDialog.this);
                dismiss();
            }
        });
        // make the default button background transparent
        downloadingCancelButton.getBackground().setAlpha(0);
    }

    //region Setters / Getters

    public boolean getNoCancel() { return _noCancel; }
    public void setNoCancel(boolean noCancel) {
        // canceling is always disabled; the argument is ignored
        _noCancel = true;
    }

    //endregion

    //region Activity indicator

    public void showActivity() {
        // show only loading container
        _loadingContainer.setVisibility(View.VISIBLE);
        _downloadingContainer.setVisibility(View.INVISIBLE);
        _downloadingCancelContainer.setVisibility(View.INVISIBLE);

        // show or just refresh dialog
        if (!this.isShowing()) {
            show();
        }
    }

    public void hideActivity() {
        if (this.isShowing()) {
            this.dismiss();
        }
    }

    //endregion

    //region Progress indicator

    public void showProgress() {

        // A size under the threshold, including 0 for an empty queue, shows the spinner only.
        if (_downloadSize < PROGRESSBAR_THRESHOLD) {
            showActivity();
        } else {
            // show or just refresh dialog
            _loadingContainer.setVisibility(View.INVISIBLE);

            // make sure user can't cancel only when the "no cancel" flag is on
            if (getNoCancel()) {
                _downloadingContainer.setVisibility(View.VISIBLE);
                _downloadingCancelContainer.setVisibility(View.INVISIBLE);
            } else {
                _downloadingContainer.setVisibility(View.INVISIBLE);
                _downloadingCancelContainer.setVisibility(View.VISIBLE);
            }

            // show if needed
            if (!this.isShowing()) {
                show();
            }
        }
    }

    public void hideProgress() {
        if (this.isShowing()) {
            this.dismiss();
        }
    }

    /**
     * _progress is a 0..1 fraction of the stored full widths; e.g. 0.25 with a full width of 400
     * gives 100. requestLayout is needed because changing layout params alone does not re-layout.
     */
    public void updateProgress() {
        // update progress bar view indicator
        _downloadingProgress.getLayoutParams().width = Math.round(_progress * _downloadingProgressMaxWidth);
        _downloadingCancelProgress.getLayoutParams().width = Math.round(_progress * _downloadingCancelProgressMaxWidth);

        // update UI
        _downloadingProgress.requestLayout();
        _downloadingCancelProgress.requestLayout();
    }

    public void clearProgress() {
        _progress = 0.0f;
        updateProgress();
    }

    //endregion



    public void downloadLibrary(final LibraryData library, final DownloadLibraryCompleteHandler complete) {
        // Reset so that a cancel from an earlier download doesn't leave the state canceled.
        _isCanceled = false;

        // store listener
        _library = library;
        _downloadLibraryComplete = complete;

        // add listener
        library.addListener(this);

        // start download lib data
        library.download();
    }

    // download a package and keep the dialog (already previously showed) till is finished
    public void downloadPackage(final PackageData pckg, final DownloadCompleteHandler complete) {
        // Reset so that a cancel or failure from an earlier run doesn't block downloadNextPackage
        // or fail this one.
        _isCanceled = false;
        _hasFailed = false;

        // keep handler
        _package = pckg;
        _downloadComplete = complete;

        // Already loaded: the handler is called at once, no progress is shown, and the queues keep
        // their previous contents.
        if (pckg.getPackageDependenciesLoaded()) {
            // nothing to download
            downloadComplete(true);
        } else {
            // reset progress
            clearProgress();

            // prepare queue
            _packagesToDownload = new ArrayList<>();
            _packagesDownloaded = new ArrayList<>();

            // calculate packages size and add them to the download queue
            _downloadSize = 0;

            // add current package if not downloaded so we fetch it with the library when required
            if (pckg.getPackageStatus() != PackageData.PackageStatus.Downloaded) {
                // The requested package goes first, so it is the one started below.
                _packagesToDownload.add(pckg);
                _downloadSize += pckg.getPackageSize();

                // add listener so we don't have to do it later in the deps loop
                pckg.addListener(this);
            }

            // add all dependencies
            final LibraryData lib = AppController.getInstance().getLibrary();
            final ArrayList<PackageData> packageDeps = lib.getPackageDependencies(pckg);
            for (PackageData p : packageDeps) {
                // The contains check stops a repeated dependency, or the requested package listed
                // again, from adding its size twice or registering the listener twice.
                if (!_packagesToDownload.contains(p) && p.getPackageStatus() != PackageData.PackageStatus.Downloaded) {
                    _packagesToDownload.add(p);
                    _downloadSize += p.getPackageSize();

                    // add listener
                    p.addListener(this);
                }
            }

            // Only the first package is started here. The rest are chained through
            // onPackageStatusChanged and downloadNextPackage.
            if (_packagesToDownload.size() > 0) {
                // show progress
                showProgress();

                // force first package to trigger download
                final PackageData p = _packagesToDownload.get(0);
                p.download();
            } else {
                // finish download because is already downloaded
                downloadComplete(true);
            }
        }
    }

    /**
     * Picks the first not-yet-downloaded package in queue order. Packages removed after an error
     * are never retried, and the request then completes unsuccessfully.
     */
    private void downloadNextPackage() {
        if (!_isCanceled) {
            // find next package to download and fire it
            PackageData pck = null;
            for (PackageData p : _packagesToDownload) {
                if (p.getPackageStatus() != PackageData.PackageStatus.Downloaded) {
                    pck = p;
                    break;
                }
            }

            if (pck != null) {
                pck.download();
            } else {
                // no more packages to download
                downloadComplete(!_hasFailed);
            }
        }
    }

    /**
     * The handler is cleared after the call, so a second completion for the same request does
     * nothing.
     */
    private void downloadComplete(boolean success) {

        if (_downloadComplete != null) {
            _downloadComplete.onDownloadComplete(_package, success);
        }

        // clear objects
        _package = null;
        _downloadComplete = null;
    }

    //region Listeners

    @Override
    public void onLibraryStatusChanged(final LibraryData library, LibraryData.LibraryStatus oldStatus) {
        Log.d("GM", "onLibraryStatusChanged " + library.getLibraryStatus().toString());

        // Once the library is Loaded, the library callback fires only from the home screen
        // handler, with the package's success value.
        if (library.getLibraryStatus() == LibraryData.LibraryStatus.Loaded) {

            // unsubscribe
            library.removeListener(this);

            // download homescreen
            downloadPackage(library.getHomeScreen(), new DownloadCompleteHandler() {
                @Override
                public void onDownloadComplete(PackageData pckg, boolean success) {
                    Log.d("GM", "onDownloadComplete " + success);
                    // trigger library callback
                    if (_downloadLibraryComplete != null) {
                        _downloadLibraryComplete.onDownloadComplete(_library, success);
                    }

                    // clean download details
                    _library = null;
                    _downloadLibraryComplete = null;
                }
            });

        } else if (library.getLibraryStatus() != LibraryData.LibraryStatus.Downloading) {
            // on error

            // unsubscribe
            library.removeListener(this);

            // trigger library callback
            if (_downloadLibraryComplete != null) {
                _downloadLibraryComplete.onDownloadComplete(_library, false);
            }

            // clean download details
            _library = null;
            _downloadLibraryComplete = null;

            // log error
            Log.e("GM", "There was an error loading JSON");
        }
    }

    @Override
    public void onPackageStatusChanged(PackageData pckg, PackageData.PackageStatus oldStatus) {
        Log.d("GM", "onPackageStatusChanged " + pckg.getPackageID() + " " + pckg.getPackageType() + " : " + pckg.getPackageStatus());

        if (pckg.getPackageStatus() == PackageData.PackageStatus.Downloaded) {
            // remove listeners
            pckg.removeListener(this);

            // check if this package wasn't notified already
            if (!_packagesDownloaded.contains(pckg)) {

                // store download
                _packagesDownloaded.add(pckg);

                // download next package
                downloadNextPackage();
            }
        }
    }

    @Override
    public void onPackageDownloadProgress(PackageData pckg, float progress) {
        // calculate progress and update progress
        int downloaded = 0;
        // The current package is left out of the finished sum and counted only by its fraction.
        // E.g. 40000 done plus 100000 at 0.5 is 90000 of 200000, which gives 0.45. The float
        // product is truncated into the int.
        for (PackageData p : _packagesDownloaded) {
            if (p != pckg) downloaded += p.getPackageSize();
        }
        downloaded += pckg.getPackageSize() * progress;

        // With a zero total, _progress keeps its last value.
        if (_downloadSize > 0) {
            _progress = (float)downloaded / (float)_downloadSize;
        }

        updateProgress();
    }

    @Override
    public void onPackageError(PackageData pckg, Exception e) {
        // there was an error downloading the package, we have to continue with the next one
        Log.e("GM", "onPackageError " + pckg.getPackageID() + " " + pckg.getPackageType() + " : " + e.getMessage());

        // remove package from the queue to prevent problems totalling downloads, and stop
        // listening to it
        _packagesToDownload.remove(pckg);
        pckg.removeListener(this);
        _hasFailed = true;

        // download next package
        downloadNextPackage();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Log.d("GM", "Progress dialog onCancel");

        // cancel everything
        _isCanceled = true;

        // check if package should be stopped
        for (PackageData p : _packagesToDownload) {
            // Only unfinished packages are cancelled. Finished ones keep their data.
            if (p.getPackageStatus() != PackageData.PackageStatus.Downloaded) {
                p.cancel();
            }
        }

        // cancel download
        downloadComplete(false);
    }

    //endregion
}
