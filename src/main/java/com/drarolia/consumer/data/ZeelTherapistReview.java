/*
 * Holds only a review's integer rating, with no other fields.
 */
package com.drarolia.consumer.data;

import java.io.Serializable;

public  class ZeelTherapistReview implements Serializable {
		public int rating;
}
