package com.st.stm32cube.ide.mcu.buildanalyzer;

import zendelio.datamodel.ElfObjectNode;
import zendelio.datamodel.TreeNode;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.cdt.core.IAddress;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Custom filter to implement search in the table based on search phrase
 */
public class MemDetailsTableFilter extends ViewerFilter {
  
  /**
   * searchString - string to search in the table
   */
  private String searchString;

  /**
   * Wrapping the text in .* lets matches() act as a substring search. For example, "Main" becomes
   * ".*main.*". Node names are lowercased before matching.
   */
  public void setSearchText(String s) {
    /* Search must be a substring of the existing value */
    this.searchString = ".*" + s.toLowerCase() + ".*";
  }

  /**
   * Returns true if a particular row (or one of its descendants) contains the searched phrase, false otherwise 
   *  
   * @param viewer - viewer used to look up the children of the element
   * @param parentElement - not used here
   * @param element - data model node datamodel.TreeNode of a row to compare
   * @return true if a particular row contains the searched phrase, false otherwise
   */
  @Override
  public boolean select(Viewer viewer, Object parentElement, Object element) {
    
    // searchString stays null until setSearchText is called. Until then every row is shown.
    if ((searchString == null) || (searchString.length() == 0)) {
      /* No search text entered, display everything */
      return true;
    }
    
    TreeNode p = (TreeNode) element;

    // The pattern is compiled on every call. Input that is not a valid regex hides every row.
    Pattern searchPattern = null;
    try {
     searchPattern = Pattern.compile(searchString);
    } catch (PatternSyntaxException e) {
      /* Illegal search phrase format. No match. */
      return false;
    }

    /* Lookup the search phrase in the entry name */
    String nodeName = p.getName();
    if (nodeName != null && searchPattern.matcher(nodeName.toLowerCase()).matches()) {
      return true;
    }

    /* Lookup the search phrase in the entry address */
    IAddress vmaAddress = p.getAddress();
    if (vmaAddress != null) {
      // The VMA is matched in its hex string form.
      if (searchPattern.matcher(vmaAddress.toHexAddressString()).matches()) {
        return true;
      }

      /* If the element it's an Object, search for LMA */
      if (p instanceof ElfObjectNode) {
        ElfObjectNode symNode = (ElfObjectNode) p;
        IAddress lma = symNode.getLMA();
        if (lma != null) {
          // The LMA is tested only when it differs from the VMA, because an equal value was
          // already tested above.
          if (!vmaAddress.equals(lma) && searchPattern.matcher(lma.toHexAddressString()).matches()) {
            return true;
          }
        }
      }

    }

    /* Show parent category if one of his children has to be showed. */
    if (viewer instanceof StructuredViewer) {
      StructuredViewer sviewer = (StructuredViewer) viewer;
      /* Test if a parent category has children matching the filter */
      if (p.hasChildren()) {
        // The filter recurses depth-first, so a parent stays visible when any descendant matches.
        // A parent with no matching descendant is hidden even if the viewer is not structured
        // further.
        ITreeContentProvider provider = (ITreeContentProvider) sviewer.getContentProvider();
        for (Object child : provider.getChildren(element)) {
          if (select(viewer, element, child)) {
            /* a child matches the filter so we have to display parent as well */
            return true;
          }
        }
        /* all children tested and no one of them matches the filter -> we display neither parent nor child */
        return false;
      }
    }
 
    /* By default no match so the table row is not selected as a part of displayed rows */
    return false;
  }
}
