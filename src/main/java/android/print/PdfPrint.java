package android.print;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Prints a PrintDocumentAdapter (a WebView's, for example) straight into a PDF file, without the
 * system print dialog. It drives the adapter the way the print spooler does: onLayout with the
 * given attributes, then onWrite of all pages into the file. It lives in android.print because
 * the adapter's result callbacks can only be built from this package.
 */
public class PdfPrint {

    private static final String TAG = "PdfPrint";

    private final PrintAttributes printAttributes;

    public PdfPrint(PrintAttributes printAttributes) {
        this.printAttributes = printAttributes;
    }

    /**
     * Writes dir/name.pdf (".pdf" is added when the name lacks it; an old file of that name is
     * replaced) and reports through the callback on the thread the adapter answers on, the main
     * thread for a WebView. An empty file counts as a failure.
     */
    public void print(final PrintDocumentAdapter printAdapter, final File dir, final String name,
                      final CallbackPrint callback) {
        if (printAdapter == null || dir == null) {
            callback.onFailure();
            return;
        }

        String nomeArquivo = name == null || name.isEmpty() ? "documento" : name;
        if (!nomeArquivo.toLowerCase().endsWith(".pdf")) {
            nomeArquivo += ".pdf";
        }
        final File file = new File(dir, nomeArquivo);

        printAdapter.onStart();
        printAdapter.onLayout(null, printAttributes, new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override
                    public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                        final ParcelFileDescriptor descriptor = abreArquivo(file);
                        if (descriptor == null) {
                            printAdapter.onFinish();
                            callback.onFailure();
                            return;
                        }

                        printAdapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, descriptor,
                                new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                                    @Override
                                    public void onWriteFinished(PageRange[] pages) {
                                        fecha(descriptor);
                                        printAdapter.onFinish();
                                        if (file.exists() && file.length() > 0) {
                                            callback.success(file);
                                        } else {
                                            callback.onFailure();
                                        }
                                    }

                                    @Override
                                    public void onWriteFailed(CharSequence error) {
                                        Log.e(TAG, "onWriteFailed: " + error);
                                        fecha(descriptor);
                                        printAdapter.onFinish();
                                        callback.onFailure();
                                    }

                                    @Override
                                    public void onWriteCancelled() {
                                        fecha(descriptor);
                                        printAdapter.onFinish();
                                        callback.onFailure();
                                    }
                                });
                    }

                    @Override
                    public void onLayoutFailed(CharSequence error) {
                        Log.e(TAG, "onLayoutFailed: " + error);
                        printAdapter.onFinish();
                        callback.onFailure();
                    }

                    @Override
                    public void onLayoutCancelled() {
                        printAdapter.onFinish();
                        callback.onFailure();
                    }
                }, new Bundle());
    }

    private static ParcelFileDescriptor abreArquivo(File file) {
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            return ParcelFileDescriptor.open(file,
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE);
        } catch (IOException e) {
            Log.e(TAG, "Não foi possível criar o PDF", e);
            return null;
        }
    }

    /**
     * A descriptor that fails to close does not undo the pages already written, so the failure is
     * only logged.
     */
    private static void fecha(ParcelFileDescriptor descriptor) {
        try {
            descriptor.close();
        } catch (Exception e) {
            Log.w(TAG, "Falha ao fechar o PDF", e);
        }
    }

    public interface CallbackPrint {
        void success(File file);

        void onFailure();
    }
}
