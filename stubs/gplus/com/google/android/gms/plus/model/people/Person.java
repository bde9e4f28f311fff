/* Stand-in for the Google+ profile of play-services-plus (see Plus): the fields the app reads. */
package com.google.android.gms.plus.model.people;

public interface Person {
    String getNickname();

    String getBirthday();

    int getGender();
}
