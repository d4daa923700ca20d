/*
 * Value object for one address entry with a type, a value, a primary flag, display text and an
 * operation, built through a static factory or setters. toStringCollection reduces a collection of
 * entries to their raw values. Equality and hashing depend only on value, type and primary.
 */
package com.ixravio.ion.session;

import com.ixravio.ion.gson.IonModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

public class SSOAddress extends IonModel
{
	private String type;

	private String value; // Actual data value

	private boolean primary;

	private String display;

	private String operation;

	/**
	 * Sets all five fields with no validation, so null values pass through unchanged.
	 */
	public static SSOAddress newSSOAddress(final String type, final String value, final boolean primary, final String display, final String operation)
	{
		final SSOAddress address = new SSOAddress();

		address.type = type;
		address.value = value;
		address.primary = primary;
		address.display = display;
		address.operation = operation;

		return address;
	}

	/**
	 * Returns null for a null input rather than an empty list; otherwise it gives one value per
	 * address in iteration order, so addresses with values "a" and null give ["a", null]. The
	 * elements themselves must be non-null.
	 */
	public static Collection<String> toStringCollection(final Collection<SSOAddress> addresses)
	{
		Collection<String> response = null;

		if (addresses != null)
		{
			response = new ArrayList<String>(addresses.size());
			for (final SSOAddress address : addresses)
			{
				response.add(address.value);
			}
		}

		return response;
	}

	/**
	 * Display and operation are ignored, so two addresses that differ only in these fields are
	 * equal.
	 */
	@Override
	public boolean equals(final Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		final SSOAddress that = (SSOAddress) o;

		if (this.primary != that.primary)
			return false;
		if (!Objects.equals(this.value, that.value))
			return false;
		if (!Objects.equals(this.type, that.type))
			return false;

		return true;
	}

	/**
	 * Uses the same three fields as equals, with primary counted as 1 or 0.
	 */
	@Override
	public int hashCode()
	{
		int result = this.value != null ? this.value.hashCode() : 0;
		result = 31 * result + (this.type != null ? this.type.hashCode() : 0);
		result = 31 * result + (this.primary ? 1 : 0);
		return result;
	}

	/**
	 * Leaves out display and operation.
	 */
	@Override
	public String toString()
	{
		final StringBuilder builder = new StringBuilder();
		builder.append("SSOAddress{");
		builder.append("type='");
		builder.append(this.type);
		builder.append('\'');
		builder.append("value='");
		builder.append(this.value);
		builder.append('\'');
		builder.append(", primary=");
		builder.append(this.primary);
		builder.append('}');
		return builder.toString();
	}

	/** Getters **/

	public String getDisplay()
	{
		return this.display;
	}

	public String getOperation()
	{
		return this.operation;
	}

	public boolean getPrimary()
	{
		return this.primary;
	}

	public String getType()
	{
		return this.type;
	}

	public String getValue()
	{
		return this.value;
	}

	/** Setters **/

	public void setDisplay(final String display)
	{
		this.display = display;
	}

	public void setOperation(final String operation)
	{
		this.operation = operation;
	}

	public void setPrimary(final boolean primary)
	{
		this.primary = primary;
	}

	public void setType(final String type)
	{
		this.type = type;
	}

	public void setValue(final String value)
	{
		this.value = value;
	}
}
