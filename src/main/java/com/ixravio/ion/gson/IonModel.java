package com.ixravio.ion.gson;

/**
 * Base class of the models that Gson reads from and writes to JSON.
 */
public abstract class IonModel
{
}
