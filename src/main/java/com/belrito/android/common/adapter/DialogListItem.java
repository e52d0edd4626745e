package com.belrito.android.common.adapter;

/**
 * A row of a dialog's list: its title and the command it stands for.
 */
public class DialogListItem {

    private final String title;
    private final int command;

    public DialogListItem(String title, int command) {
        this.title = title;
        this.command = command;
    }

    public int getCommand() {
        return command;
    }

    @Override
    public String toString() {
        return title;
    }
}
