/*
 * Robolectric tests cover a CSS-like selector parser and a matcher that runs over Android view
 * trees. The parser turns a query into a `CssSelector` holding a class name with its dashes turned
 * into dots, a list of attributes, and a chain of descendants. The matcher returns the views under
 * `root` that fit the selector. Each test gets a small tree built before it runs, and `select`
 * parses a query and matches it against that tree in one step. Between them, the cases show that
 * class names must match exactly, that the prefix, contains and suffix text operators ignore case
 * while equals does not, and that a descendant query returns the ancestor.
 */
package com.quarorix.quarorix.parser;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The plain `Application` lets views be created without starting the app's own application class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class CssSelectorTest {
    private final CssSelectorParser parser = new CssSelectorParser();
    private final CssSelectorMatcher matcher = new CssSelectorMatcher();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so these views and the tree built from them are
     * new every time.
     */
    private final FrameLayout root = new FrameLayout(context);
    private final LinearLayout form = new LinearLayout(context);
    private final LinearLayout header = new LinearLayout(context);
    private TextView title, subtitle;
    private Button book;
    private ImageView logo;

    // root > form (title, subtitle, book), header (logo); views without a resource id are named by
    // their content description, as the matcher reads it
    @Before
    public void buildTree() {
        title = add(form, new TextView(context), "title", "Book a massage");
        subtitle = add(form, new TextView(context), "subtitle", "Pick a time");
        book = add(form, new Button(context), "book", "Book now");
        logo = add(header, new ImageView(context), "logo", null);
        root.addView(form);
        root.addView(header);
    }

    /**
     * The name goes into the content description, the place the matcher reads names from. Text is
     * set only when one is given, since the cast to `TextView` would fail for the `ImageView`.
     */
    private static <T extends View> T add(ViewGroup parent, T view, String name, String text) {
        view.setContentDescription(name);
        if (text != null) ((TextView) view).setText(text);
        parent.addView(view);
        return view;
    }

    private List<View> select(String query) {
        // The result is copied into a list so it can be compared in order with `asList`, whatever
        // collection type `match` returns.
        return new ArrayList<>(matcher.match(parser.parseQuery(query), root));
    }

    @Test
    public void parserSplitsClassAttributesAndDescendants() {
        CssSelector selector = parser.parseQuery("android-widget-TextView[reuse-identifier=\"title\"]");
        assertEquals("android.widget.TextView", selector.getClassElement());
        assertEquals(singletonList(new CSSAttribute("reuse-identifier", AttributeOperator.EQUALS, "title")), selector.getAttributes());

        // The leading space and dots are accepted. The first class goes on the outer selector and
        // the second becomes its descendant.
        CssSelector chain = parser.parseQuery(" .android-widget-LinearLayout .android-widget-ImageView");
        assertEquals("android.widget.LinearLayout", chain.getClassElement());
        assertEquals("android.widget.ImageView", chain.getDescendant().getClassElement());

        assertEquals(new CSSAttribute("text", AttributeOperator.STARTWITH, "Book"), parser.parseQuery("[text^=\"Book\"]").getAttributes().get(0));
        // a pseudo-class with no parentheses after a part that stays in the piece
        assertEquals("android.widget.LinearLayout", parser.parseQuery("android-widget-LinearLayout android-widget-TextView:first-child").getClassElement());
    }

    @Test
    public void classAndIdentifierSelectOnlyTheNamedView() {
        assertEquals(singletonList(title), select("android-widget-TextView[reuse-identifier=\"title\"]"));
        assertEquals(emptyList(), select("android-widget-TextView[reuse-identifier=\"book\"]"));
        // the class is compared exactly: a Button is a TextView but is not selected as one
        assertEquals(asList(title, subtitle), select("android-widget-TextView"));
        assertEquals(singletonList(book), select("android-widget-Button[reuse-identifier=\"book\"]"));
        // Giving `id` the name with a `#` in front selects the same view as `reuse-identifier`
        // does.
        assertEquals(singletonList(book), select("android-widget-Button[id=\"#book\"]"));
        // An attribute with no operator or value selects `logo`, the only `ImageView` in the tree.
        assertEquals(singletonList(logo), select("[image]"));
    }

    @Test
    public void textOperatorsCompareTheViewText() {
        // The prefix match ignores case, so "book" matches both "Book a massage" and "Book now",
        // and the results come back in tree order.
        assertEquals(asList(title, book), select("[text^=\"book\"]"));
        // The contains match also ignores case, so "TIME" matches "Pick a time".
        assertEquals(singletonList(subtitle), select("[text*=\"TIME\"]"));
        assertEquals(singletonList(book), select("[text$=\"now\"]"));
        assertEquals(singletonList(book), select("[text=\"Book now\"]"));
        // equals alone is case-sensitive
        assertEquals(emptyList(), select("[text=\"book now\"]"));
    }

    @Test
    public void descendantSelectsTheParentOfAMatchingChild() {
        // It is `header`, the `LinearLayout` that holds the image, that is returned, not `logo`
        // itself.
        assertEquals(singletonList(header), select(" .android-widget-LinearLayout .android-widget-ImageView"));
        assertEquals(singletonList(form), select("android-widget-LinearLayout .android-widget-Button[reuse-identifier=\"book\"]"));
        // No `Switch` exists in the tree, so nothing is selected.
        assertEquals(emptyList(), select("android-widget-LinearLayout .android-widget-Switch"));
        // a view that holds no children has no descendant to match
        assertEquals(emptyList(), select("android-widget-Button .android-widget-TextView"));
    }
}
