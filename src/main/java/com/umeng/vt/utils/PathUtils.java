/*
 * Builds slash-separated view paths and classifies views for click tracking. getViewPath walks
 * from a view up through its ViewGroup parents and labels each step with the class canonical name
 * and the index from getChildIndex. It then reverses the steps and drops the outermost one.
 * getChildIndex uses adapter positions for list-like parents and otherwise counts siblings of the
 * same class. The remaining helpers test class membership, look for support-library ancestors, and
 * inspect substrings of an already built path.
 */
package com.umeng.vt.utils;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.StackView;

import com.umeng.vt.vismode.event.Pathfinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PathUtils {

    public static boolean isFlipGesture = false; //标识是否支持flip

    /**
     * Example: a Button that is the third matching child of a LinearLayout inside a DecorView
     * gives entries DecorView[-1], LinearLayout[0], Button[2]. The top entry is -1 because its
     * parent is not a ViewGroup. The result is
     * "android.widget.LinearLayout[0]/android.widget.Button[2]".
     */
    public static String getViewPath(View target) {
        View curView = target;
        List<String> viewPath = new ArrayList<String>();
        ViewParent parent = null;
        int position = 0;
        do {
            parent = curView.getParent();
            position = getChildIndex(parent, curView);
            viewPath.add(curView.getClass().getCanonicalName() + "[" + position + "]");
            // When the parent is not a ViewGroup, curView is left as is and the loop condition
            // ends the walk.
            if (parent instanceof ViewGroup) {
                curView = (ViewGroup) parent;
            }
        } while (parent instanceof ViewGroup);

        // Reversing puts the outermost view first, so the path reads from the root down to the
        // target.
        Collections.reverse(viewPath);

        StringBuilder viewPathString = new StringBuilder();
        // Starts at 1 to drop the outermost view. A view with no parent produces only that one
        // entry and therefore an empty string.
        for (int i = 1; i < viewPath.size(); i++) {
            viewPathString.append(viewPath.get(i));
            if (i != viewPath.size() - 1) {
                viewPathString.append("/");
            }
        }
        return viewPathString.toString();
    }

    /**
     * Returns -1 when the parent is not a ViewGroup, the child is not found, or any exception
     * occurs.
     */
    public static int getChildIndex(ViewParent parent, View dChild) {
        try {
            if (!(parent instanceof ViewGroup)) {
                return -1;
            }
            // Adapter-backed parents report the adapter position, so a recycled row maps to its
            // data position rather than its child slot; an unknown view gives -1.
            if (parent instanceof ListView) {
                return ((ListView) parent).getPositionForView(dChild);
            } else if (parent instanceof GridView) {
                return ((GridView) parent).getPositionForView(dChild);
            } else if (parent instanceof Gallery) {
                return ((Gallery) parent).getPositionForView(dChild);
            } else if (parent instanceof Spinner) {
                return ((Spinner) parent).getPositionForView(dChild);
            } else if (parent instanceof StackView) {
                return ((StackView) parent).getPositionForView(dChild);
            }
            ViewGroup group = (ViewGroup) parent;
            String id = getViewId(dChild);
            String canonicalName = dChild.getClass().getCanonicalName();

            // The index counts siblings accepted by Pathfinder.matchesClass for the child's
            // canonical name. Example: children Button, TextView, Button(target) give 1.
            int index = 0;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);

                if (!Pathfinder.matchesClass(child, canonicalName)) {
                    continue;
                }

                String childId = getViewId(child);
                // When the child has a resource entry name, same-class siblings with a different
                // name still advance the index and skip the identity check. The index therefore
                // counts every class-matching sibling before the target.
                if (null != id) {
                    if (!id.equals(childId)) {
                        ++index;
                        continue;
                    }
                }
                if (child == dChild) {
                    return index;
                }
                ++index;
            }
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }


    /**
     * Returns the resource entry name of the view's id, or null when the view has no id or the
     * lookup throws, as it does for ids with no resource entry.
     */
    public static String getViewId(View view) {
        String key = null;
        try {
            if (view.getId() != View.NO_ID) {
                key = view.getContext().getResources().getResourceEntryName(view.getId());
            }
        } catch (Exception e) {

        }
        return key;
    }

    /**
     * 是否在禁止名单中
     */
    public static boolean isForbiddenClick(View target) {
        boolean isInForbGroup = false;

        // The first match wins. ListView, Spinner, EditText and their subclasses count, as do
        // support-library navigation items and any view that is or sits inside a support Toolbar
        // or TabLayout.
        if(target instanceof ListView) {
            isInForbGroup = true;
        }else if(target instanceof Spinner){
            isInForbGroup = true;
        }else if(target instanceof EditText) {
            isInForbGroup = true;
        }else if(isNavigationMenuItem(target)) {
            isInForbGroup = true;
        }else if(isToolbarOrTab(target)) {
            isInForbGroup = true;
        }

        return isInForbGroup;
    }

    /**
     * suport lib navi
     */
    private static boolean isNavigationMenuItem(View target) {
        boolean bResult = false;

        try {
            // If the support design library is absent, forName throws and the view is treated as
            // not a navigation item.
            Class<?> clsNavi = Class.forName("android.support.design.internal.NavigationMenuItemView");
            if(clsNavi.isAssignableFrom(target.getClass())) {
                bResult = true;
            }
        }catch (Exception e) {
        }

        return bResult;
    }

    /**
     * support lib toolbar 和 tab
     */
    private static boolean isToolbarOrTab(View target) {
        boolean bResult = false;

        // The Toolbar check runs first and short-circuits; TabLayout is looked up only when no
        // Toolbar is found.
        bResult = hasAncestorOfClass(target, "android.support.v7.widget.Toolbar");
        if(bResult) {
            return bResult;
        }

        bResult = hasAncestorOfClass(target, "android.support.design.widget.TabLayout");
        return bResult;
    }

    private static boolean hasAncestorOfClass(View target, String strClass) {
        try {
            // The class is looked up again at each recursive step; a missing class makes the whole
            // check false.
            Class<?> cls = Class.forName(strClass);
            // The target itself counts, so a Toolbar view matches as its own ancestor.
            if(cls.isAssignableFrom(target.getClass())) {
                return true;
            }else {
                ViewParent parent = target.getParent();//不断找他的parent
                if(parent == null) {
                    return false;
                }else if(!(parent instanceof View)){
                    return false;
                }else{
                    return hasAncestorOfClass((View) parent, strClass);
                }
            }
        }catch (Exception e) {
        }

        return false;
    }

    public static boolean isAlibabaVT(View target) {
        boolean bResult = false;

        if(target != null && target.getClass() != null && !TextUtils.isEmpty(target.getClass().getName())) {
            // Matches by fully qualified class-name prefix; a null view gives false.
            if(target.getClass().getName().startsWith("com.alibaba.visual") || target.getClass().getName().startsWith("com.umeng.visual")){
                bResult = true;
            }
        }
        return bResult;
    }

    public static boolean isParentAdapterView(View target) {
        boolean result = false;

        ViewParent p = target.getParent();
        // Only a direct ListView parent counts; GridView and other AdapterView types give false.
        if(p instanceof ListView) {
            result = true;
        }

        return result;
    }

    public static boolean isEqualStrictly(View target, String strClassName) {
        // Compares against the binary class name ignoring case; a null or empty name gives false.
        if(!TextUtils.isEmpty(strClassName) && strClassName.equalsIgnoreCase(target.getClass().getName())) {
            return true;
        }
        return false;
    }

    public static boolean isGrandChildrenNode(View target, String strPath, String strNode) {
        if(!TextUtils.isEmpty(strNode)) {
            // True when at least two more segments follow the first occurrence of strNode.
            // Example: path "A[0]/B[1]/C[2]/D[0]" with node "B[1]" leaves "C[2]/D[0]", which holds
            // a slash, so true; node "C[2]" leaves "D[0]", so false. A node found at index 0 also
            // gives false.
            int nIndex = strPath.indexOf(strNode);
            if(nIndex > 0) {
                String strChild = strPath.substring(nIndex);
                int nPosition = strChild.indexOf("/");
                if(nPosition > 0) {
                    strChild = strChild.substring(nPosition + 1);
                    if(!TextUtils.isEmpty(strChild) && strChild.indexOf("/") >= 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
