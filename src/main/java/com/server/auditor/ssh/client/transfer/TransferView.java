/*
 * Display contract for messages, confirmations, option and action dialogs, a transfer list, a
 * loading state and plain text. showMessageRes takes a resource id, while showWarning, showInfo
 * and showError take strings.
 */
package com.server.auditor.ssh.client.transfer;

import android.view.View;

import com.valmenex.terminal.transport.base.files.FileModel;

import java.util.List;

public interface TransferView {
    void showMessageRes(int resId);
    void showMessage(String message);
    void showConfirm(String description, String title, View.OnClickListener okCallback);
    void showTransfers(List<FileModel> transfers, String description);
    void setLoading(boolean loading);
    void showWarning(String resId);
    void showInfo(String resId);
    void showError(String resId);

    void showOptionDialog(String title, String description, View.OnClickListener listener);

    void showActionDialog(String title, String description, View.OnClickListener listener);

    void showDialogText(String text);
}
