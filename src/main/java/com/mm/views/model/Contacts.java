/*
 * Name and email pair for one contact, which can be set directly or through the constructor.
 */
package com.mm.views.model;

public class Contacts {

    public String name;
    public String emailId;

    public Contacts() {
    }

    public Contacts(String name, String emailId) {
        super();
        this.name = name;
        this.emailId = emailId;
    }

}
