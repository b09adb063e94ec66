/*
 * Builds a store product page from a product JSON string passed in the launching intent under
 * PRODUCT_OBJ. product() parses that string again on each call, so every read gets a fresh
 * JSONObject. onCreate fills the labels and prices, a photo pager, a pager of the other products
 * from MainStoreActivity.productsJson, a how-to-use pager, four expandable text sections and a
 * best-for list, all from the product's "extra" object. It then hides or strikes prices according
 * to login and membership. onResume puts the tracker in the product-selection state, and Buy Now
 * stores the product id and icon URL in StoreProcessTracker before advancing it.
 */
package com.drarolia.consumer.store

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.squareup.picasso.Picasso
import com.viewpagerindicator.CirclePageIndicator
import com.drarolia.consumer.MainActivity
import com.drarolia.consumer.R
import com.drarolia.consumer.components.ExpandableTextSection
import com.drarolia.consumer.membership.GenericScreenActivity
import java.util.ArrayList
import org.json.JSONArray
import org.json.JSONObject

class ProductDetailsActivity : GenericScreenActivity() {

    override fun getInnerLayoutID(): Int = R.layout.activity_product_details

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        removePaddingFromMainContainer()
        findViewById<TextView>(R.id.productLine1).setText(product().optString("label"))
        findViewById<TextView>(R.id.productLine2).setText(product().optJSONObject("extra")?.optString("slogan"))
        findViewById<TextView>(R.id.priceRegular).setText(StoreProduct.getRegularPrice(product()))
        findViewById<TextView>(R.id.priceZeelot).setText(StoreProduct.getMemberPrice(product()))

        val photosArray: JSONArray? = product().optJSONObject("extra")?.optJSONArray("photos")
        val photos:MutableList<String> = ArrayList()
        if (photosArray != null) {
            for (i in 0 until photosArray.length()) {
                val url = photosArray.getString(i)
                photos.add(url)
            }
        }
        // Each photo URL becomes one PageFragment. When "extra" or "photos" is missing, the pager
        // gets an empty list and shows no pages.
        findViewById<View>(R.id.productImages).findViewById<ViewPager>(R.id.pager).setAdapter(ProductImagesPagerAdapter(supportFragmentManager, photos))

        // The circle indicator is bound to the same pager, so its dots follow the photo count and
        // position.
        findViewById<View>(R.id.productImages).findViewById<CirclePageIndicator>(R.id.circles).setViewPager(findViewById<View>(R.id.productImages).findViewById(R.id.pager))

        // The page margin is in pixels and separates neighbouring thumbnail pages.
        findViewById<ViewPager>(R.id.otherProductsPager).setPageMargin(100)
        setOtherProductsViewpager()

        // The how-to-use pager is given two copies of the same drawable id as its items.
        findViewById<ViewPager>(R.id.howToUsePager).setAdapter(ProductVideosPagerAdapter(supportFragmentManager, mutableListOf<Int>(R.drawable.store_header_1, R.drawable.store_header_1)))
        findViewById<ViewPager>(R.id.howToUsePager).setPageMargin(100)

        val extraInfo: JSONObject? = product()?.optJSONObject("extra")

        findViewById<TextView>(R.id.zeelsTakeValue).setText(extraInfo?.optJSONObject("zeel_take")?.optString("description"))

        setExpandableSectionWithTextArray(findViewById<ExpandableTextSection>(R.id.benefitsSection), "benefits", product().optString("description") + "\n\n", true)
        setExpandableSectionWithTextArray(findViewById<ExpandableTextSection>(R.id.featuresSection), "features")
        setExpandableSectionWithTextArray(findViewById<ExpandableTextSection>(R.id.includesSection), "includes")
        setExpandableSectionWithTextArray(findViewById<ExpandableTextSection>(R.id.specificationsSection), "specifications")

        // Price display is set in three steps whose order matters. Logged-out users lose the
        // member price and the regular label. Members then get the regular price struck through.
        // Finally, a product with equal prices overrides both: the member block is hidden and the
        // strike-through is removed again.
        if (!MainActivity.isLoggedIn()) {
            findViewById<LinearLayout>(R.id.memberPriceContainer).setVisibility(View.GONE)
            findViewById<TextView>(R.id.regularPriceLabel).setVisibility(View.GONE)
        }

        if (MainActivity.isUserWithMembership(this)) {
            // setPaintFlags replaces the whole flag set with the strike-through bit alone.
            findViewById<TextView>(R.id.priceRegular).setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG)
            findViewById<TextView>(R.id.regularPriceLabel).setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG)
        }

        if (StoreProduct.samePriceForRegularAndMember(product())) {
            findViewById<LinearLayout>(R.id.memberPriceContainer).setVisibility(View.GONE)
            findViewById<TextView>(R.id.priceRegular).setVisibility(View.VISIBLE)
            findViewById<TextView>(R.id.regularPriceLabel).setVisibility(View.GONE)
            // ANDing with the inverted flag clears only STRIKE_THRU_TEXT_FLAG and keeps any other
            // paint flags.
            findViewById<TextView>(R.id.priceRegular).setPaintFlags(findViewById<TextView>(R.id.priceRegular).getPaintFlags() and Paint.STRIKE_THRU_TEXT_FLAG.inv())
        }



        val zeelTake: JSONObject? = extraInfo?.optJSONObject("zeel_take")
        val bestForArray: JSONArray? = zeelTake?.optJSONArray("best_for")
        if (bestForArray != null) {
            for (i in 0 until bestForArray.length()) {
                // each entry is either a plain string or an object with a label and an optional icon
                val row: View = getLayoutInflater().inflate(R.layout.best_for_row, null)
                val obj = bestForArray.opt(i)

                if (obj is String) {
                    row.findViewById<TextView>(R.id.text).setText(bestForArray.optString(i))
                }

                // iconUrl is null only when "icon" is absent, and then the image keeps its layout
                // visibility. A missing "png" gives an empty string instead.
                if (obj is JSONObject) {
                    val iconObj = obj.optJSONObject("icon")
                    val iconUrl = iconObj?.optString("png")
                    val label = obj.optString("label")

                    row.findViewById<TextView>(R.id.text).setText(label)
                    if (iconUrl != null) {
                        row.findViewById<ImageView>(R.id.image).setVisibility(View.VISIBLE)
                        Picasso.with(getApplicationContext()).load(iconUrl).into(row.findViewById<ImageView>(R.id.image))
                    }
                }



                // A row is added for every entry, so an entry that is neither a string nor an
                // object still shows with the layout's default text.
                findViewById<LinearLayout>(R.id.bestForItemsContainer).addView(row)
            }
        }

        // For example, the label "Massager" gives the header "Massager is best for:".
        val header: String = product().optString("label") + " is best for:"
        findViewById<TextView>(R.id.bestForHeader).setText(header)

    }

    /**
     * Writes one value of the product's "extra" object into the section's detailsText, with
     * topSection placed in front. An object value is shown as name/value line pairs, and an array
     * value is shown item by item. Bullets go only before plain strings and title-based items. In
     * this file, only the benefits section passes bullets and a top section.
     */
    fun setExpandableSectionWithTextArray(v: ExpandableTextSection,
                                          key: String,
                                          topSection: String = "",
                                          addBullets: Boolean = false) {

        val extraInfo: JSONObject? = product()?.optJSONObject("extra")
        // A missing key gives null, which leaves the section's text as it is.
        val obj = extraInfo?.opt(key)

        var sectionInfo = ""
        val bulletToAdd = if (addBullets) " • " else ""

        if (obj is JSONObject) {
            var text = ""
            // Inside this loop, key is the JSON entry name and shadows the parameter. Each entry
            // becomes "name\nvalue\n", and the object path trims no trailing newline.
            for (key in obj.keys()) {
                var key1 = key
                text += key1 + "\n" + obj.opt(key) + "\n"
            }
            v.findViewById<TextView>(R.id.detailsText).setText(topSection + text)
        }

        if (obj is JSONArray) {
            for (i in 0 until obj.length()) {
                val obj = obj.opt(i)

                if (obj is String) {
                    // With bullets on, the strings "Soft" and "Quiet" give "\n • Soft\n\n •
                    // Quiet\n".
                    sectionInfo += "\n" + bulletToAdd + obj + "\n"
                }

                if (obj is JSONObject) {
                    // An item with both label and description is used before a title and never
                    // gets a bullet. An item with neither a title nor a label-and-description pair
                    // adds nothing.
                    if (obj.has("label") && obj.has("description")) {
                        val label = obj.optString("label")
                        // Here key is the parameter again, so adjustTitle sees the section name.
                        sectionInfo += adjustTitle(key, label) + "\n" + obj.optString("description") + "\n\n"
                    } else if (obj.has("title") && obj.has("description")) {
                        val label = obj.optString("title")
                        sectionInfo += bulletToAdd + adjustTitle(key, label) + "\n" + obj.optString("description") + "\n\n"
                    } else if (obj.has("title")) {
                        val label = obj.optString("title")
                        sectionInfo += bulletToAdd + adjustTitle(key, label) + "\n\n"
                    }
                }
            }

            // Drops one trailing blank line left by the last object item, so "A\nB\n\n" becomes
            // "A\nB". A final string item ends in a single newline and stays as it is.
            if (sectionInfo.endsWith("\n\n")) {
                sectionInfo = sectionInfo.substring(0, sectionInfo.length - 2)
            }

            v.findViewById<TextView>(R.id.detailsText).setText(topSection + sectionInfo)

        }

    }

    /**
     * Only the features section shows titles in upper case. toUpperCase follows the rules of the
     * default locale.
     */
    private fun adjustTitle(key: String, title: String): String {
        if (key == "features") {
            return title.toUpperCase()
        }
        return title
    }

    /**
     * Parses the intent extra again on every call, so changes made to a returned object are not
     * seen by later calls.
     */
    fun product(): JSONObject {
        return JSONObject(getIntent().getStringExtra(PRODUCT_OBJ))
    }

    companion object {
        val PRODUCT_OBJ: String = "product_obj"
    }

    override fun getScreenTitle(): String? = product().optString("label")

    override fun getCtaId(): Int = R.id.action_btn

    override fun getCtaLabel(): String? = "Buy Now"
    override fun onResume() {
        super.onResume()
        // Runs on every resume, including a return from later store steps, so the tracker shows
        // product selection whenever this page is in front.
        StoreProcessTracker.currentState = State.SELECTING_PRODUCT
    }

    override fun onCtaClicked() {
        // optInt gives 0 when the product has no "id".
        StoreProcessTracker.productId = product().optInt("id")
        StoreProcessTracker.productImageUrl = product().optJSONObject("image")?.optString("icon")
        // The product id and image URL are written to the tracker before nextStep is called with
        // the continue event.
        StoreProcessTracker.nextStep(this, Events.CONTINUE_FROM_PRODUCT_SELECTION)
    }


    /**
     * Opens a details page for every product whose id matches, so duplicate ids start several
     * activities. productsJson must already be loaded, or the non-null assertion fails.
     */
    fun onProductClicked(productId: Int) {
        val productsJson: JSONArray = MainStoreActivity.productsJson!!
        for (i in 0 until productsJson.length()) {
            val productJson: JSONObject = productsJson.optJSONObject(i)
            if (productJson.optInt("id") == productId) {
                val intent: Intent = Intent(this, ProductDetailsActivity::class.java)
                intent.putExtra(ProductDetailsActivity.PRODUCT_OBJ, productJson.toString())
                startActivity(intent)
            }
        }
    }


    /**
     * Fills the other-products pager with every product except the one shown. Labels, icon URLs
     * and ids are kept in three parallel lists at the same index. Because both sides are compared
     * with optInt, products without an id match a shown product without an id (0 against 0) and
     * are left out.
     */
    fun setOtherProductsViewpager() {
        val productsJson: JSONArray = MainStoreActivity.productsJson!!

        val data: MutableList<String> = ArrayList()
        val images:MutableList<String> = ArrayList()
        val ids:MutableList<Int> = ArrayList()
        for (i in 0 until productsJson.length()) {
            val productJson: JSONObject = productsJson.optJSONObject(i)
            // product() parses the intent extra again on each pass of this loop.
            if (productJson.optInt("id") != product().optInt("id")) {
                data.add(productJson.optString("label"))

                // A product without "image" gets an empty icon URL, which its thumbnail skips.
                val imageUrl = productJson.optJSONObject("image")?.optString("icon") ?: ""
                images.add(imageUrl)
                ids.add(productJson.optInt("id"))
            }
        }

        findViewById<ViewPager>(R.id.otherProductsPager).setAdapter(ProductThumbnailsPagerAdapter(supportFragmentManager, images, data, ids))
    }
}
