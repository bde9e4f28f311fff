package com.cydedex.support.widget.materialshowcaseview;

/** Told when a guide overlay appears and when it goes; type and index are those given to its Builder. */
public interface IShowcaseListener {
    void onShowcaseDisplayed(int type, int index, MaterialShowcaseView showcaseView);

    void onShowcaseDismissed(int type, int index, MaterialShowcaseView showcaseView);
}
