/*
 * Sizes the children of a constraint layout root and groups its layout nodes into connected chain
 * groups. basicMeasureWidgets settles each child whose size is known up front, resolving its size
 * anchors and marking it done. Other children get a pending size or nothing, and
 * resolveMatchConstraints revisits them once a size anchor has resolved. measureWidgets rebuilds
 * the node list, resets and then resolves every node, and calls collectChains for the root's
 * horizontal and vertical nodes. computeDimension scans the resulting groups for the largest
 * extent along one orientation, and all measuring goes through measureWidget and its one shared
 * request object.
 */
package com.pelverex.ai.service;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import layout.BarrierNode;
import layout.ChainBaseline;
import layout.ChainGroup;
import layout.ChainNode;
import layout.GuidelineNode;
import layout.HorizontalNode;
import layout.LayoutAnchor;
import layout.LayoutItem;
import layout.LayoutNode;
import layout.MeasureRequest;
import layout.VerticalNode;
import measure.ConstraintMeasurer;
import text.TextTruncator;
import widget.BarrierWidget;
import widget.GuidelineWidget;
import widget.LayoutRoot;
import widget.LayoutWidget;
import widget.WidgetAnchor;

public final class LayoutSolver {
    public static LayoutSolver instance;
    public Object chains;
    public Object mainHandler;
    /**
     * The single request object that measureWidget fills before each measure call and then reads
     * the results back from.
     */
    public Object measureHolder;
    public boolean layoutPending;
    public Object measurer;
    public boolean needsLayout;
    /**
     * Node list rebuilt by measureWidgets: the root's horizontal and vertical nodes come first,
     * then each child's nodes or the guideline, chain and barrier nodes that stand in for them.
     */
    public ArrayList widgetList;
    /**
     * Read as the layout root. Its horizontal and vertical nodes bound the chain walks, and its
     * children are what resolveMatchConstraints revisits.
     */
    public Object rootContainer;

    public LayoutSolver() {
        this.rootContainer = new ConcurrentHashMap<String, Object>();
        this.widgetList = new ArrayList<Object>();
        new Gson();
        this.needsLayout = false;
        this.layoutPending = false;
        // Bound to the main looper, so anything posted through it runs on the UI thread whichever
        // thread builds the solver.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.measurer = new PollingTask(this, 0);
        this.chains = new PollingTask(this, 1);
    }

    public static synchronized LayoutSolver getInstance() {
        if (LayoutSolver.instance == null) {
            LayoutSolver.instance = new LayoutSolver();
        }
        return LayoutSolver.instance;
    }

    // Collects every node reachable from the given anchor into one chain group.
    public void buildChain(final LayoutAnchor layoutAnchor, final int n, final ArrayList list, ChainGroup startAnchor) {
        final LayoutNode node = layoutAnchor.node;
        // Recursion stops at nodes that already belong to a group and at the root's own horizontal
        // and vertical nodes. The first check keeps a node in at most one group and ends cycles
        // between linked anchors; the second keeps the walk from passing through the root's nodes
        // to reach other children.
        if (node.chain == null && node != ((LayoutRoot) this.rootContainer).horizontal && node != ((LayoutRoot) this.rootContainer).vertical) {
            // A null group means this call starts a new component: the node reached first becomes
            // the head, and the group joins the caller's list before any member is added.
            if (startAnchor == null) {
                startAnchor = new ChainGroup();
                startAnchor.head = null;
                startAnchor.nodes = new ArrayList<>();
                startAnchor.head = node;
                list.add(startAnchor);
            }
            // Setting chain before recursing is what marks the node as visited; moving it after
            // the loops would let two anchors that list each other recurse without end.
            node.chain = startAnchor;
            startAnchor.nodes.add(node);
            final LayoutAnchor startAnchor2 = node.startAnchor;
            // Both the items and the dependents of the start and end anchors are followed, so the
            // group gathers everything connected through either list. Only anchor items are
            // followed here, while collectChains also starts from node items.
            for (final LayoutItem layoutItem : startAnchor2.items) {
                if (layoutItem instanceof LayoutAnchor) {
                    this.buildChain((LayoutAnchor)layoutItem, n, list, startAnchor);
                }
            }
            final LayoutAnchor endAnchor = node.endAnchor;
            for (final LayoutItem layoutItem2 : endAnchor.items) {
                if (layoutItem2 instanceof LayoutAnchor) {
                    this.buildChain((LayoutAnchor)layoutItem2, n, list, startAnchor);
                }
            }
            // Baseline links count only in the vertical pass (n == 1) and only for vertical nodes,
            // so they can join vertical groups but never horizontal ones.
            if (n == 1 && node instanceof VerticalNode) {
                for (final LayoutItem layoutItem3 : ((VerticalNode)node).baselineAnchor.items) {
                    if (layoutItem3 instanceof LayoutAnchor) {
                        this.buildChain((LayoutAnchor)layoutItem3, n, list, startAnchor);
                    }
                }
            }
            for (final LayoutAnchor layoutAnchor2 : startAnchor2.dependents) {
                this.buildChain(layoutAnchor2, n, list, startAnchor);
            }
            for (final LayoutAnchor layoutAnchor3 : endAnchor.dependents) {
                this.buildChain(layoutAnchor3, n, list, startAnchor);
            }
            if (n == 1 && node instanceof VerticalNode) {
                for (final LayoutAnchor layoutAnchor4 : ((VerticalNode)node).baselineAnchor.dependents) {
                    this.buildChain(layoutAnchor4, n, list, startAnchor);
                }
            }
        }
    }

    // Measures the widgets whose size does not depend on solving the constraints.
    public void basicMeasureWidgets(final LayoutRoot layoutRoot) {
        for (final LayoutWidget layoutWidget : layoutRoot.children) {
            // The two behaviors are local copies; the downgrades below change only these copies
            // and the node fields, never dimBehaviors itself.
            final int[] dimBehaviors = layoutWidget.dimBehaviors;
            int widthBehavior = dimBehaviors[0];
            int heightBehavior = dimBehaviors[1];
            // Widgets with visibility 8 are marked done without measuring, so
            // resolveMatchConstraints skips them too.
            if (layoutWidget.visibility == 8) {
                layoutWidget.done = true;
                continue;
            }
            final float percentWidth = layoutWidget.matchPercentWidth;
            // A percent below 1.0 on a behavior-3 width switches the match type to 2; at 1.0 or
            // above the existing match type stays. The height check below works the same way.
            if (percentWidth < 1.0f && widthBehavior == 3) {
                layoutWidget.hMatch = 2;
            }
            final float percentHeight = layoutWidget.matchPercentHeight;
            if (percentHeight < 1.0f && heightBehavior == 3) {
                layoutWidget.vMatch = 2;
            }
            int heightMode = 1;
            // A positive ratio gives match type 3 to the behavior-3 side when the other side is 1
            // or 2. When both sides are 3, each gets 3 only if its match type is still 0, so a
            // percent set just above wins.
            if (layoutWidget.dimensionRatio > 0.0f) {
                if (widthBehavior == 3 && (heightBehavior == 2 || heightBehavior == 1)) {
                    layoutWidget.hMatch = 3;
                }
                else if (heightBehavior == 3 && (widthBehavior == 2 || widthBehavior == 1)) {
                    layoutWidget.vMatch = 3;
                }
                else if (widthBehavior == 3 && heightBehavior == 3) {
                    if (layoutWidget.hMatch == 0) {
                        layoutWidget.hMatch = 3;
                    }
                    if (layoutWidget.vMatch == 0) {
                        layoutWidget.vMatch = 3;
                    }
                }
            }
            final WidgetAnchor right = layoutWidget.right;
            final WidgetAnchor left = layoutWidget.left;
            // A behavior-3 width with match type 1 is measured as behavior 2 when the left or
            // right anchor has no target; the height check below does the same with top and
            // bottom.
            if (widthBehavior == 3 && layoutWidget.hMatch == 1 && (left.target == null || right.target == null)) {
                widthBehavior = 2;
            }
            final WidgetAnchor bottom = layoutWidget.bottom;
            final WidgetAnchor top = layoutWidget.top;
            if (heightBehavior == 3 && layoutWidget.vMatch == 1 && (top.target == null || bottom.target == null)) {
                heightBehavior = 2;
            }
            // The final behaviors and match types are copied to the nodes before any measuring, so
            // later passes see them even for widgets left unsized here.
            final LayoutNode horizontal = layoutWidget.horizontal;
            horizontal.dimensionBehavior = widthBehavior;
            final int hMatch = layoutWidget.hMatch;
            horizontal.matchType = hMatch;
            final LayoutNode vertical = layoutWidget.vertical;
            vertical.dimensionBehavior = heightBehavior;
            final int vMatch = layoutWidget.vMatch;
            vertical.matchType = vMatch;
            // Both sides are 1, 2 or 4, so the size is settled now. A behavior-4 side takes the
            // root's size minus its two margins and is measured in mode 1, while other sides pass
            // the widget's current size with their own behavior. Example: root width 400 with
            // margins 16 and 8 gives a width of 376.
            if ((widthBehavior == 4 || widthBehavior == 1 || widthBehavior == 2) && (heightBehavior == 4 || heightBehavior == 1 || heightBehavior == 2)) {
                int width = layoutWidget.getWidth();
                if (widthBehavior == 4) {
                    width = layoutRoot.getWidth() - left.margin - right.margin;
                    widthBehavior = 1;
                }
                int height = layoutWidget.getHeight();
                if (heightBehavior == 4) {
                    height = layoutRoot.getHeight() - top.margin - bottom.margin;
                }
                else {
                    heightMode = heightBehavior;
                }
                this.measureWidget(widthBehavior, width, heightMode, height, layoutWidget);
                horizontal.sizeAnchor.resolve(layoutWidget.getWidth());
                vertical.sizeAnchor.resolve(layoutWidget.getHeight());
                layoutWidget.done = true;
                continue;
            }
            final int[] rootBehaviors = layoutRoot.dimBehaviors;
            final WidgetAnchor[] anchors = layoutWidget.anchors;
            if (widthBehavior == 3 && (heightBehavior == 2 || heightBehavior == 1)) {
                // With a ratio, a behavior-2 height is first measured in mode 2 on both sides. The
                // width is then the height times the ratio, rounded half up. Example: height 120
                // and ratio 1.5 give (int)(180 + 0.5) = 180; height 101 and ratio 0.5 give
                // (int)(50.5 + 0.5) = 51.
                if (hMatch == 3) {
                    if (heightBehavior == 2) {
                        this.measureWidget(2, 0, 2, 0, layoutWidget);
                    }
                    final int height = layoutWidget.getHeight();
                    this.measureWidget(1, (int)(height * layoutWidget.dimensionRatio + 0.5f), 1, height, layoutWidget);
                    horizontal.sizeAnchor.resolve(layoutWidget.getWidth());
                    vertical.sizeAnchor.resolve(layoutWidget.getHeight());
                    layoutWidget.done = true;
                    continue;
                }
                // Match type 1 only stores the width measured in mode 2 as pending; the widget
                // stays undone for resolveMatchConstraints.
                if (hMatch == 1) {
                    this.measureWidget(2, 0, heightBehavior, 0, layoutWidget);
                    horizontal.sizeAnchor.pending = layoutWidget.getWidth();
                    continue;
                }
                // A percent width is settled here only when the root's width behavior is 1 or 4.
                // Otherwise no later check matches, and the widget is left undone with no pending
                // size. Example: 0.25 of a 410-wide root gives (int)(102.5 + 0.5) = 103.
                if (hMatch == 2) {
                    final int rootWidthBehavior = rootBehaviors[0];
                    if (rootWidthBehavior == 1 || rootWidthBehavior == 4) {
                        this.measureWidget(1, (int)(percentWidth * layoutRoot.getWidth() + 0.5f), heightBehavior, layoutWidget.getHeight(), layoutWidget);
                        horizontal.sizeAnchor.resolve(layoutWidget.getWidth());
                        vertical.sizeAnchor.resolve(layoutWidget.getHeight());
                        layoutWidget.done = true;
                        continue;
                    }
                }
                else if (anchors[0].target == null || anchors[1].target == null) {
                    this.measureWidget(2, 0, heightBehavior, 0, layoutWidget);
                    horizontal.sizeAnchor.resolve(layoutWidget.getWidth());
                    vertical.sizeAnchor.resolve(layoutWidget.getHeight());
                    layoutWidget.done = true;
                    continue;
                }
            }
            if (heightBehavior == 3 && (widthBehavior == 2 || widthBehavior == 1)) {
                // Mirror of the width case, except that a dimensionRatioSide of -1 inverts the
                // ratio. Example: width 200 and ratio 2 give a height of 400, or (int)(100 + 0.5)
                // = 100 when the side is -1.
                if (vMatch == 3) {
                    if (widthBehavior == 2) {
                        this.measureWidget(2, 0, 2, 0, layoutWidget);
                    }
                    final int width = layoutWidget.getWidth();
                    float ratio = layoutWidget.dimensionRatio;
                    if (layoutWidget.dimensionRatioSide == -1) {
                        ratio = 1.0f / ratio;
                    }
                    this.measureWidget(1, width, 1, (int)(width * ratio + 0.5f), layoutWidget);
                    horizontal.sizeAnchor.resolve(layoutWidget.getWidth());
                    vertical.sizeAnchor.resolve(layoutWidget.getHeight());
                    layoutWidget.done = true;
                    continue;
                }
                if (vMatch == 1) {
                    this.measureWidget(widthBehavior, 0, 2, 0, layoutWidget);
                    vertical.sizeAnchor.pending = layoutWidget.getHeight();
                    continue;
                }
                if (vMatch == 2) {
                    final int rootHeightBehavior = rootBehaviors[1];
                    if (rootHeightBehavior == 1 || rootHeightBehavior == 4) {
                        this.measureWidget(widthBehavior, layoutWidget.getWidth(), 1, (int)(percentHeight * layoutRoot.getHeight() + 0.5f), layoutWidget);
                        horizontal.sizeAnchor.resolve(layoutWidget.getWidth());
                        vertical.sizeAnchor.resolve(layoutWidget.getHeight());
                        layoutWidget.done = true;
                        continue;
                    }
                }
                else if (anchors[2].target == null || anchors[3].target == null) {
                    this.measureWidget(widthBehavior, 0, 2, 0, layoutWidget);
                    horizontal.sizeAnchor.resolve(layoutWidget.getWidth());
                    vertical.sizeAnchor.resolve(layoutWidget.getHeight());
                    layoutWidget.done = true;
                    continue;
                }
            }
            // Both sides have behavior 3. If either match type is 1, both sides are measured in
            // mode 2 and stored as pending. If both are 2, the two percents are applied only when
            // both root behaviors are exactly 1, so 4 is not accepted here; any other mix is left
            // for later.
            if (widthBehavior == 3 && heightBehavior == 3) {
                if (hMatch != 1 && vMatch != 1) {
                    if (vMatch == 2 && hMatch == 2) {
                        if (rootBehaviors[0] != 1) {
                            continue;
                        }
                        if (rootBehaviors[1] != 1) {
                            continue;
                        }
                        this.measureWidget(1, (int)(percentWidth * layoutRoot.getWidth() + 0.5f), 1, (int)(percentHeight * layoutRoot.getHeight() + 0.5f), layoutWidget);
                        horizontal.sizeAnchor.resolve(layoutWidget.getWidth());
                        vertical.sizeAnchor.resolve(layoutWidget.getHeight());
                        layoutWidget.done = true;
                    }
                    continue;
                }
                this.measureWidget(2, 0, 2, 0, layoutWidget);
                horizontal.sizeAnchor.pending = layoutWidget.getWidth();
                vertical.sizeAnchor.pending = layoutWidget.getHeight();
            }
        }
    }

    // Rebuilds the node list and the chain groups from the root container.
    public void measureWidgets() {
        // The root's two nodes are reset and added first, so they precede every child node in the
        // reset and resolve passes below.
        this.widgetList.clear();
        final LayoutRoot layoutRoot = (LayoutRoot) this.rootContainer;
        layoutRoot.horizontal.resetState();
        layoutRoot.vertical.resetState();
        this.widgetList.add(layoutRoot.horizontal);
        this.widgetList.add(layoutRoot.vertical);
        HashSet<Object> set = null;
        for (final LayoutWidget layoutWidget : layoutRoot.children) {
            // A guideline adds one GuidelineNode carrying its orientation in place of its
            // horizontal and vertical nodes, which are still reset.
            if (layoutWidget instanceof GuidelineWidget) {
                final GuidelineNode guidelineNode = new GuidelineNode(layoutWidget);
                layoutWidget.horizontal.resetState();
                layoutWidget.vertical.resetState();
                guidelineNode.orientation = ((GuidelineWidget)layoutWidget).orientation;
                this.widgetList.add(guidelineNode);
            }
            else {
                // A widget in a horizontal chain is represented by a ChainNode with orientation 0,
                // built once and cached on the widget; otherwise its horizontal node is added as
                // it is. The vertical side follows with orientation 1.
                if (layoutWidget.hasHorizontalChain()) {
                    if (layoutWidget.horizontalChain == null) {
                        layoutWidget.horizontalChain = new ChainNode(layoutWidget, 0);
                    }
                    // The set is created only when the first chain is met, and it adds a chain
                    // node reached more than once only once. Its iteration order is unspecified,
                    // so chain nodes follow the per-widget nodes in no fixed order.
                    if (set == null) {
                        set = new HashSet<Object>();
                    }
                    set.add(layoutWidget.horizontalChain);
                }
                else {
                    this.widgetList.add(layoutWidget.horizontal);
                }
                if (layoutWidget.hasVerticalChain()) {
                    if (layoutWidget.verticalChain == null) {
                        layoutWidget.verticalChain = new ChainNode(layoutWidget, 1);
                    }
                    if (set == null) {
                        set = new HashSet<Object>();
                    }
                    set.add(layoutWidget.verticalChain);
                }
                else {
                    this.widgetList.add(layoutWidget.vertical);
                }
                if (!(layoutWidget instanceof BarrierWidget)) {
                    continue;
                }
                this.widgetList.add(new BarrierNode(layoutWidget));
            }
        }
        if (set != null) {
            this.widgetList.addAll(set);
        }
        // Every node is reset before any is resolved, so no resolve reads state left on another
        // node by the previous pass.
        for (final LayoutNode layoutNode : (ArrayList<LayoutNode>) this.widgetList) {
            layoutNode.resetState();
        }
        for (final LayoutNode layoutNode2 : (ArrayList<LayoutNode>) this.widgetList) {
            if (layoutNode2.owner == layoutRoot) {
                continue;
            }
            layoutNode2.resolve();
        }
        ((ArrayList<Object>)this.chains).clear();
        this.collectChains(((LayoutRoot) this.rootContainer).horizontal, 0, (ArrayList<Object>)this.chains);
        this.collectChains(((LayoutRoot) this.rootContainer).vertical, 1, (ArrayList<Object>)this.chains);
        // Cleared only after the groups are rebuilt, so an exception earlier leaves the flag
        // unchanged.
        this.needsLayout = false;
    }

    // Largest size needed along the given orientation over all chain groups.
    public int computeDimension(final LayoutRoot layoutRoot, final int n) {
        long max = 0L;
        for (int size = ((ArrayList<Object>)this.chains).size(), i = 0; i < size; ++i) {
            final LayoutNode head = ((ChainGroup)((ArrayList<Object>)this.chains).get(i)).head;
            long n2;
            // A group counts only if its head matches n: a ChainNode by its orientation field, any
            // other head by being a HorizontalNode for n == 0 or a VerticalNode otherwise. A
            // mismatch contributes 0, so an empty list yields 0.
            if (head instanceof ChainNode) {
                if (((ChainNode)head).orientation != n) {
                    n2 = 0L;
                    max = Math.max(max, n2);
                    continue;
                }
            }
            else if (n == 0) {
                if (!(head instanceof HorizontalNode)) {
                    n2 = 0L;
                    max = Math.max(max, n2);
                    continue;
                }
            }
            else if (!(head instanceof VerticalNode)) {
                n2 = 0L;
                max = Math.max(max, n2);
                continue;
            }
            final LayoutAnchor startAnchor = ((n == 0) ? layoutRoot.horizontal : layoutRoot.vertical).startAnchor;
            final LayoutAnchor endAnchor = ((n == 0) ? layoutRoot.horizontal : layoutRoot.vertical).endAnchor;
            // The two flags test whether the root's start and end anchors appear among the
            // dependents of the head's matching anchors, and they choose one of the four formulas
            // below.
            final boolean contains = head.startAnchor.dependents.contains(startAnchor);
            final boolean contains2 = head.endAnchor.dependents.contains(endAnchor);
            final long size2 = head.getSize();
            // Attached at both ends: n3 and n5 come from ChainGroup.startOf and endOf less the
            // head size, each adjusted by a margin. n7 combines them weighted by the bias, and n8
            // is the bias times n7, rounded. Example: n3 = 30, n5 = 10 and bias 0.5 give n7 =
            // (long)(60 + 20) = 80 and n8 = (long)(40 + 0.5) = 40.
            if (contains && contains2) {
                final long startOf = ChainGroup.startOf(head.startAnchor, 0L);
                final long endOf = ChainGroup.endOf(head.endAnchor, 0L);
                long n3 = startOf - size2;
                if (n3 >= -head.endAnchor.margin) {
                    n3 += head.endAnchor.margin;
                }
                final long n4 = -endOf - size2;
                long n5 = n4 - head.startAnchor.margin;
                if (n5 >= head.startAnchor.margin) {
                    n5 -= head.startAnchor.margin;
                }
                float n6;
                if (n == 0) {
                    n6 = head.owner.horizontalBias;
                }
                else if (n == 1) {
                    n6 = head.owner.verticalBias;
                }
                else {
                    n6 = -1.0f;
                }
                float n7 = 0.0f;
                // With a bias of 0 or less, n7 and n8 stay 0. This also covers n other than 0 and
                // 1, where the bias is -1.
                if (n6 > 0.0f) {
                    n7 = (float)(long)(n3 / (1.0f - n6) + n5 / n6);
                }
                final long n8 = (long)(n6 * n7 + 0.5f);
                n2 = head.startAnchor.margin + (n8 + size2 + (long) TextTruncator.complementProduct(1.0f, n6, n7, 0.5f) - head.endAnchor.margin);
                max = Math.max(max, n2);
                continue;
            }
            else if (contains) {
                n2 = Math.max(ChainGroup.startOf(head.startAnchor, head.startAnchor.margin), head.startAnchor.margin + size2);
                max = Math.max(max, n2);
                continue;
            }
            else if (contains2) {
                n2 = Math.max(-ChainGroup.endOf(head.endAnchor, head.endAnchor.margin), -head.endAnchor.margin + size2);
                max = Math.max(max, n2);
                continue;
            }
            // Attached at neither end: start margin plus size minus end margin. Example: margins 8
            // and 4 with size 100 give 104.
            n2 = head.startAnchor.margin + head.getSize() - head.endAnchor.margin;
            max = Math.max(max, n2);
        }
        return (int)max;
    }

    /**
     * Starts a fresh group from each item on the given node's start and end anchors, stepping from
     * a node item into its own start or end anchor; an item that buildChain has already grouped
     * starts nothing. With n == 1, baseline anchor items are followed as well, and that cast
     * throws ClassCastException unless the node passed is a VerticalNode.
     */
    public void collectChains(final LayoutNode layoutItem, final int n, final ArrayList list) {
        for (final LayoutItem layoutItem2 : layoutItem.startAnchor.items) {
            if (layoutItem2 instanceof LayoutAnchor) {
                this.buildChain((LayoutAnchor)layoutItem2, n, list, null);
            }
            else {
                if (!(layoutItem2 instanceof LayoutNode)) {
                    continue;
                }
                this.buildChain(((LayoutNode)layoutItem2).startAnchor, n, list, null);
            }
        }
        for (final LayoutItem layoutItem3 : layoutItem.endAnchor.items) {
            if (layoutItem3 instanceof LayoutAnchor) {
                this.buildChain((LayoutAnchor)layoutItem3, n, list, null);
            }
            else {
                if (!(layoutItem3 instanceof LayoutNode)) {
                    continue;
                }
                this.buildChain(((LayoutNode)layoutItem3).endAnchor, n, list, null);
            }
        }
        if (n == 1) {
            final Iterator<LayoutItem> iterator4 = ((VerticalNode)layoutItem).baselineAnchor.items.iterator();
            while (iterator4.hasNext()) {
                final LayoutItem layoutItem4 = iterator4.next();
                if (layoutItem4 instanceof LayoutAnchor) {
                    this.buildChain((LayoutAnchor)layoutItem4, n, list, null);
                }
            }
        }
    }

    /**
     * Fills the shared request with both modes and sizes and has the measurer write its results
     * into the same object. It then copies the measured width, height and baseline onto the
     * widget, so only a positive baseline leaves hasBaseline set.
     */
    public void measureWidget(final int widthMode, final int width, final int heightMode, final int height, final LayoutWidget layoutWidget) {
        if (this.measureHolder == null) {
            this.measureHolder = new MeasureRequest();
        }
        ((MeasureRequest)this.measureHolder).widthMode = widthMode;
        ((MeasureRequest)this.measureHolder).heightMode = heightMode;
        ((MeasureRequest)this.measureHolder).width = width;
        ((MeasureRequest)this.measureHolder).height = height;
        ((ConstraintMeasurer)this.measurer).measure(layoutWidget, (MeasureRequest)this.measureHolder);
        layoutWidget.setWidth(((MeasureRequest)this.measureHolder).measuredWidth);
        layoutWidget.setHeight(((MeasureRequest)this.measureHolder).measuredHeight);
        layoutWidget.hasBaseline = ((MeasureRequest)this.measureHolder).measuredHasBaseline;
        layoutWidget.baseline = ((MeasureRequest)this.measureHolder).measuredBaseline;
        layoutWidget.hasBaseline = (layoutWidget.baseline > 0);
    }

    /**
     * Second pass over children not yet done, using the size anchors resolved since
     * basicMeasureWidgets.
     */
    public void resolveMatchConstraints() {
        for (final LayoutWidget layoutWidget : ((LayoutRoot) this.rootContainer).children) {
            if (layoutWidget.done) {
                continue;
            }
            final int widthBehavior = layoutWidget.dimBehaviors[0];
            final int heightBehavior = layoutWidget.dimBehaviors[1];
            final int hMatch = layoutWidget.hMatch;
            final int vMatch = layoutWidget.vMatch;
            // b marks a width of behavior 2, or of behavior 3 with match type 1; b2 marks the same
            // for the height.
            final boolean b = widthBehavior == 2 || (widthBehavior == 3 && hMatch == 1);
            final boolean b2 = heightBehavior == 2 || (heightBehavior == 3 && vMatch == 1);
            final LayoutNode horizontal = layoutWidget.horizontal;
            final boolean resolved = horizontal.sizeAnchor.resolved;
            final VerticalNode vertical = layoutWidget.vertical;
            final boolean resolved2 = vertical.sizeAnchor.resolved;
            // If both sizes are resolved, the widget is measured in mode 1 on both sides and is
            // done. If only one is resolved and the other side is flagged, the resolved side goes
            // in mode 1 and the other in mode 2. A behavior-3 result is then kept only as pending
            // and the widget stays undone; any other result becomes final.
            if (resolved && resolved2) {
                this.measureWidget(1, horizontal.sizeAnchor.position, 1, vertical.sizeAnchor.position, layoutWidget);
                layoutWidget.done = true;
            }
            else if (resolved && b2) {
                this.measureWidget(1, horizontal.sizeAnchor.position, 2, vertical.sizeAnchor.position, layoutWidget);
                if (heightBehavior == 3) {
                    vertical.sizeAnchor.pending = layoutWidget.getHeight();
                }
                else {
                    vertical.sizeAnchor.resolve(layoutWidget.getHeight());
                    layoutWidget.done = true;
                }
            }
            else if (resolved2 && b) {
                this.measureWidget(2, horizontal.sizeAnchor.position, 1, vertical.sizeAnchor.position, layoutWidget);
                if (widthBehavior == 3) {
                    horizontal.sizeAnchor.pending = layoutWidget.getWidth();
                }
                else {
                    horizontal.sizeAnchor.resolve(layoutWidget.getWidth());
                    layoutWidget.done = true;
                }
            }
            // Only widgets finished in this pass push their baseline into the vertical node's
            // baseline, and only when that node has one.
            if (!layoutWidget.done) {
                continue;
            }
            final ChainBaseline baseline = vertical.baseline;
            if (baseline == null) {
                continue;
            }
            baseline.resolve(layoutWidget.baseline);
        }
    }

    public LayoutSolver(int kind) {}
}
