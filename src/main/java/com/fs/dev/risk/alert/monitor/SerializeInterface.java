/*
 * Declares one method turning an evaluate content into a string.
 */
package com.fs.dev.risk.alert.monitor;

public abstract interface SerializeInterface
{
    public abstract String serialize(EvaluateContent content);
}
