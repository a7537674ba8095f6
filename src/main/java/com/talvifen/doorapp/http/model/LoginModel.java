/*
 * Empty BaseModel subclass, so it carries only what BaseModel itself declares.
 */
package com.talvifen.doorapp.http.model;

public class LoginModel extends BaseModel {
}
