/*
 * Declares a two-method contract: request takes a long count, close takes nothing.
 */
package org.garviren;

public interface DemandChannel  {

	public void request(long requested);
	public void close();
}
