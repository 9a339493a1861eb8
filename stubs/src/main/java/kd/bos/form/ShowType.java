// Stand-in of the host platform's show type.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal, NonModal, InContainer, InCurrentForm, Floating, NewWindow, NewTabPage;
}
