package biz.teltaren.gutebooks;

import android.os.Bundle;
import android.view.ContextMenu;

import app.catalog.model.Book;
import app.catalog.model.BookAdapter;

/** Handles a chosen book in the selection dialog */
class EditionMenuCallback extends BookAdapter.ItemEventListener {
    final EditionLoadTask task;

    EditionMenuCallback(EditionLoadTask loadTask) {
        task = loadTask;
    }

    @Override
    public void onCreateItemMenu(ContextMenu contextMenu, Object o, ContextMenu.ContextMenuInfo contextMenuInfo) {
        // Menu creation is forwarded only when the task has a listener.
        if (task.listener != null) {
            task.listener.onCreateItemMenu(contextMenu, o, contextMenuInfo);
        }
    }

    @Override
    public boolean onItemLongClick(Object o, Bundle extras) {
        // The choice is recorded on the work before forwarding. Without a listener, the chosen
        // edition is opened directly. It is saved first, so later opens find the recorded edition.
        ((Edition) o).saveToDatabase();
        task.work.setSelectedEdition((Edition) o, task.activity);
        if (task.listener == null) {
            ((Book)o).open(task.activity);
            return true;
        } else {
            return task.listener.onItemLongClick(o, extras);
        }
    }
}
