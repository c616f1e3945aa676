package com.e1c.mobile;

/**
 * A view that the engine creates; App.show takes one and the create methods answer one.
 */
public interface IView {
}
