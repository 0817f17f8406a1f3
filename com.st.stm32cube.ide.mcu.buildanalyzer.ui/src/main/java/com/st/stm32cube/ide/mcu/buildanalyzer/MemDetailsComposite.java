package com.st.stm32cube.ide.mcu.buildanalyzer;

import com.st.stm32cube.ide.common.ui.exposed.StructuredViewerItemClipboardCopier;
import com.st.stm32cube.ide.common.ui.exposed.UiHelper;

import zendelio.Activator;
import zendelio.ElfAnalyzerView;
import zendelio.datamodel.BuildData;
import zendelio.datamodel.ElfDataNode;
import zendelio.datamodel.ElfFunctionNode;
import zendelio.datamodel.ElfObjectNode;
import zendelio.datamodel.ElfSectionNode;
import zendelio.datamodel.ElfSymbolNode;
import zendelio.datamodel.TreeNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.IAddress;
import org.eclipse.cdt.core.browser.IQualifiedTypeName;
import org.eclipse.cdt.core.browser.IndexTypeInfo;
import org.eclipse.cdt.core.browser.QualifiedTypeName;
import org.eclipse.cdt.core.dom.ast.IASTFileLocation;
import org.eclipse.cdt.core.index.IIndex;
import org.eclipse.cdt.core.index.IIndexBinding;
import org.eclipse.cdt.core.index.IIndexName;
import org.eclipse.cdt.core.index.IndexFilter;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.internal.core.model.FunctionDeclaration;
import org.eclipse.cdt.internal.ui.search.CSearchUtil;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.window.ToolTip;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Shows the ELF data model as a sortable, filterable tree. It also sums the size of the current
 * selection and opens source or disassembly on double-click.
 */
public class MemDetailsComposite extends Composite {
	private static final String EMPTY_STRING = ""; //$NON-NLS-1$

	public final static int FILTER_MAPTOMEM = 0;
	public final static int FILTER_SECTIONS = 1;
	public final static int FILTER_SYMBOLS = 2;

	private TreeViewer fTreeView;
	private final ElfAnalyzerView.ByteFormatter fByteFormatter;
	private MemDetailsTableComparator comparator;
	private Text filterTxt;
	private final Label fSizeOfSelectionLabel;
	private MemDetailsTableFilter filter;

	private BuildData fBuildData = null;

	/**
	 * Class for storing a file location (file name, offset within file, and
	 * length), along with an indicator describing whether this file location
	 * corresponds to a symbol's definition (as opposed to a declaration).
	 */
	@SuppressWarnings("restriction")
	private class FileLocation implements Comparable<FileLocation> {

		/**
		 * Indicates whether the file location corresponds to the definition of
		 * the symbol queried.
		 */
		final boolean fIsDefinition;

		/**
		 * File name and offset indicate the location of a declaration of the
		 * symbol queried.
		 */
		final String fileName;
		final int offset;
		final int length;

		/**
		 * Initialize a new FileLocation instance, given a file location and
		 * an indication of whether this is the definition of the requested
		 * symbol.
		 * @param isDefinition indicates whether this file location is the
		 * 					   definition (as opposed to just a declaration).
		 * @param fileLocation a file location object retrieved from IIndexName.
		 * @param typeInfo	   type information of the symbol.
		 */
		public FileLocation(boolean isDefinition,
				IASTFileLocation fileLocation,
				IndexTypeInfo typeInfo) {
			this.fIsDefinition = isDefinition;
			this.fileName = fileLocation.getFileName();
			this.offset = fileLocation.getNodeOffset();
			this.length = fileLocation.getNodeLength();
		}

		/**
		 * Ordering is definitions first, then file name, offset and length. For example, a
		 * definition in "b.c" sorts before a declaration in "a.c".
		 */
		@Override
		public int compareTo(FileLocation other) {
			// First, favor file locations corresponding to the definition
			// over those corresponding to just a declaration (hence
			// reversing the order, since true is "better" than false).
			int cmp = Boolean.compare(fIsDefinition, other.fIsDefinition);
			if (cmp != 0) {
				// The result is negated because Boolean.compare puts false before true, and
				// definitions must come first.
				return -cmp;
			}

			// Next, compare according to file name.
			cmp = fileName.compareTo(other.fileName);
			if (cmp != 0) {
				return cmp;
			}

			// Next, compare according to file offset.
			cmp = Integer.compare(offset, other.offset);
			if (cmp != 0) {
				return cmp;
			}

			// Next, compare according to node length.
			cmp = Integer.compare(length, other.length);
			if (cmp != 0) {
				return cmp;
			}

			// All else being equal, file locations are equivalent.
			return 0;
		}

	}

	/**
	 * Class for investigating properties of an ELF symbol.
	 */
	@SuppressWarnings("restriction")
	private class Symbol {

		// Symbol's name as reported by the ELF tree node.
		private final String original;

		// For a function, without any parameter information.
		private final String qualified;

		// For a function, the parameter specification (or empty, in cases
		// where a variable has just been passed).
		private final String params;

		// The symbol's unqualified name (i.e., "original" with any parameters
		// and namespace removed).
		private final String base;

		/**
		 * Create a new instance from an Elf node.
		 * @param node ELF tree node whose symbol is to be analyzed.
		 */
		public Symbol(final ElfObjectNode node) {

			// Record our original name.
			original = node.getName();

			// tmp[0] ends up holding the name without parameters. The branches below decide what
			// counts as the parameter part.
			String[] tmp;

			// Check if the symbol is a variable or a function.
			if (!((node instanceof ElfFunctionNode) ||
					(node instanceof ElfSymbolNode))) {
				// Not a function or symbol, so can't have parameters.
				tmp = new String[] { original };
				// Nodes that are neither functions nor symbols keep their full name and get no
				// parameter suffix.
				params = EMPTY_STRING;

			} else {
				// Assume it's a function; split name from parameters.
				tmp = removeConst(original).split("\\("); //$NON-NLS-1$
				// Only a name with exactly one "(" keeps its parameters, so "foo(int)" gives
				// "(int)". A name with no parenthesis, or with several, gets "()", and tmp[0] is
				// still the text before the first "(".
				if (tmp.length == 2) {
					params = "(" + tmp[1]; //$NON-NLS-1$
				} else {
					// No single left parenthesis; assume no parameters.
					params = "()"; //$NON-NLS-1$
				}
			}

			// Extract the function's qualified name.
			IQualifiedTypeName qualifiedTypeName = new QualifiedTypeName(tmp[0]);

			// Extract the symbol's base name (e.g., without parameters and
			// operator keywords).
			base = CSearchUtil.adjustSearchStringForOperators(
					qualifiedTypeName.lastSegment());
			// When the adjustment changed the last segment, the qualified name is rebuilt around
			// the adjusted segment so that qualified and base agree.
			if (base.equals(qualifiedTypeName.lastSegment())) {
				qualified = tmp[0];
			} else {

				// Remove last segment and append qualified base name.
				qualifiedTypeName = qualifiedTypeName
						.removeLastSegments(1)
						.append(base);
				qualified = qualifiedTypeName.getFullyQualifiedName();
			}

		}

		/**
		 * Return a string that can be used to search for a symbol in an
		 * index file.  This string generally doesn't include any of the
		 * symbol's parameters, operator keywords, etc.
		 * @return the symbol's base name, suitable for searching an index
		 * 		   file.
		 */
		public String getBaseSymbol() {
			return base;
		}

		/**
		 * Return the symbol's human-readable form, including any parameters
		 * necessary to display to the user.
		 * @return human-friendly form of the symbol.
		 */
		public String getReadableSymbol() {
			// Joins the qualified name and parameters, for example "ns::foo" and "(int)" become
			// "ns::foo(int)".
			return qualified + params;
		}

		/**
		 * Determine whether the symbol corresponds to an index object,
		 * ignoring differences in whitespace.
		 * @param typeInfo index type information, used to extract the
		 * 				   symbol's qualified name from the index file.
		 * @return true if the indexed object type matches the symbol.
		 */
		public boolean equals(final IndexTypeInfo typeInfo) {
			// This overloads equals for index entries; it does not override Object.equals. The
			// index side is rebuilt as name plus const-stripped parameter clause before comparing.
			StringBuilder buf = new StringBuilder();

			// Append the name; with a definition, it's the fully qualified
			// symbol.
			IQualifiedTypeName qualifiedTypeName =
					typeInfo.getQualifiedTypeName();
			buf.append(qualifiedTypeName.getFullyQualifiedName());

			// If we're working with a function, append the parameter list
			// as well, stripped of "const" specifications.
			if (typeInfo.getCElementType() == ICElement.C_FUNCTION) {
				String[] params = typeInfo.getParameters();
				for (int i = 0; i < params.length; ++i) {
					params[i] = removeConst(params[i]);
				}
				buf.append(FunctionDeclaration.getParameterClause(params));
			}

			// Return whether the resulting indexed symbol matches our
			// preferred readable form.
			return equals(buf.toString());
		}

		/**
		 * Determine if two symbols are equal, ignoring differences in
		 * whitespace.
		 * @param other other symbol to compare to this one.
		 * @return true if equal (ignoring different whitespace).
		 */
		private boolean equals(final String other) {

			// Remove all whitespace from both the readable form of this
			// symbol, and the other one.
			String comparableSymbol =
					getReadableSymbol().replaceAll("\\s+", EMPTY_STRING); //$NON-NLS-1$
			String indexSymbol =
					other.replaceAll("\\s+", EMPTY_STRING); //$NON-NLS-1$

			// Whitespace is removed on both sides, so "foo(int, char)" matches "foo(int,char)".
			return indexSymbol.equals(comparableSymbol);
		}

		/**
		 * Remove occurrences of "const" from the given string.
		 * @param symbol input string for which all "const" occurrences are
		 * 				 to be removed.
		 * @return string with all "const" occurrences removed.
		 */
		private String removeConst(String symbol) {
			// Removes "const" only where whitespace sits next to it, then trims. For example,
			// "const char *" becomes "char *" and "int const" becomes "int".
			return symbol.replaceAll("(\\s+const|const\\s+)", "").trim(); //$NON-NLS-1$//$NON-NLS-2$
		}

	}

	public MemDetailsComposite(Composite parent, int style, final Display display, final IViewSite viewSite, ElfAnalyzerView.ByteFormatter byteFormatter) {
		super(parent, style);
		fByteFormatter = byteFormatter;
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);

		Composite composite = new Composite(this, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.marginHeight = 0;
		gl_composite.marginWidth = 0;
		gl_composite.verticalSpacing = 0;
		composite.setLayout(gl_composite);

		fSizeOfSelectionLabel = new Label(composite, SWT.NONE);
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, false).applyTo(fSizeOfSelectionLabel);

		filterTxt = new Text(composite, SWT.BORDER | SWT.SEARCH);
		filterTxt.setMessage(Messages.MemDetailsComposite_Search);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(filterTxt);

		// Update the filter of the fTreeView after each key typed in the search bar
		filterTxt.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent ke) {
				// The filter is refreshed on every key release. Expanding only for non-empty text
				// reveals matches inside collapsed nodes, while clearing the text leaves the
				// current expansion as it is.
				filter.setSearchText(filterTxt.getText());
				fTreeView.refresh();

				if (!filterTxt.getText().isEmpty()) {
					fTreeView.expandAll();
				}
			}
		});

		fTreeView = new TreeViewer(this, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		fTreeView.getTree().setVisible(true);
		// On setInput, the top-level items and their direct children are shown expanded.
		fTreeView.setAutoExpandLevel(2);

		final Tree tree = fTreeView.getTree();
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		final TreeViewerColumn col0 = new TreeViewerColumn(fTreeView, SWT.LEFT, 0);
		final TreeViewerColumn col1 = new TreeViewerColumn(fTreeView, SWT.LEFT, 1);
		final TreeViewerColumn col2 = new TreeViewerColumn(fTreeView, SWT.LEFT, 2);
		final TreeViewerColumn col3 = new TreeViewerColumn(fTreeView, SWT.LEFT, 3);

		col0.getColumn().setText(Messages.MemDetailsComposite_Name);
		col0.getColumn().pack();
		col0.getColumn().setWidth(250);
		// The label provider's column indexes tie each header click to the comparator column it
		// sorts by.
		col0.getColumn().addSelectionListener(getSelectionAdapter(col0.getColumn(), MemDetailsLabelProvider.COLUMN_NAME));
		col1.getColumn().setText(Messages.MemDetailsComposite_VMA);
		col1.getColumn().pack();
		col1.getColumn().setWidth(130);
		col1.getColumn().addSelectionListener(getSelectionAdapter(col1.getColumn(), MemDetailsLabelProvider.COLUMN_ADDRESS_VMA));
		col2.getColumn().setText(Messages.MemDetailsComposite_LMA);
		col2.getColumn().pack();
		col2.getColumn().setWidth(140);
		col2.getColumn().addSelectionListener(getSelectionAdapter(col2.getColumn(), MemDetailsLabelProvider.COLUMN_ADDRESS_LMA));
		col3.getColumn().setText(Messages.MemDetailsComposite_Size);
		col3.getColumn().pack();
		col3.getColumn().setWidth(130);
		col3.getColumn().addSelectionListener(getSelectionAdapter(col3.getColumn(), MemDetailsLabelProvider.COLUMN_SIZE));

		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);

		fTreeView.setContentProvider(new MemDetailsContentProvider());
		fTreeView.setLabelProvider(new MemDetailsLabelProvider(fByteFormatter));

		comparator = new MemDetailsTableComparator();
		fTreeView.setComparator(comparator);
		int dir = comparator.getDirection();
		fTreeView.getTree().setSortDirection(dir);
		// The header starts out marking VMA as the sort column, with the comparator's current
		// direction.
		fTreeView.getTree().setSortColumn(fTreeView.getTree().getColumn(MemDetailsLabelProvider.COLUMN_ADDRESS_VMA));


		filter = new MemDetailsTableFilter();
		fTreeView.addFilter(filter);

		fTreeView.addDoubleClickListener(new IDoubleClickListener() {

			@Override
			public void doubleClick(DoubleClickEvent event) {
				ISelection selection = event.getSelection();
				if (selection instanceof IStructuredSelection) {
					Object selectedObject =
							((IStructuredSelection)selection).getFirstElement();
					if (selectedObject instanceof ElfObjectNode) {
						ElfObjectNode node = (ElfObjectNode)selectedObject;
						// Only data, function and symbol nodes navigate; section nodes ignore
						// double-click.
						if (node instanceof ElfDataNode ||
								node instanceof ElfFunctionNode ||
								node instanceof ElfSymbolNode) {

							// Open the associated symbol
							Symbol symbol = new Symbol(node);

							boolean showError = true;

							// First attempt to locate a symbol match within
							// the active C projects.
							if (!findAndShowSymbol(symbol)) {
								// Not found in the active C projects;
								// next, check if there's an ELF file
								// associated with the current build data.
								IAddress address = node.getLMA();
								if (address != null && getBuildData() != null) {

									// The getLMA value is tried first. The getAddress value is
									// tried only when it differs, which avoids a second identical
									// attempt.
									long addr = address.getValue().longValue();
									long physaddr =
											node.getAddress().getValue().longValue();

									// Check if the ELF file exists and try to
									// open an editor at the symbol's address.
									IFile file = getBuildData().getFile();
									if (file != null) {
										// The ELF is expected next to the build data file under
										// the same name, so "out/app.bin" maps to "out/app.elf".
										IPath elfPath = file.getLocation()
												.removeFileExtension()
												.addFileExtension("elf"); //$NON-NLS-1$
										File elfFile = elfPath.toFile();
										if (elfFile != null && elfFile.exists()) {

											String osPath =
													elfFile.getAbsolutePath();
											if (UiHelper.openEditorOnAddressInElf(
													null, osPath, addr)) {
												showError = false;
											} else if (physaddr != addr &&
													UiHelper.openEditorOnAddressInElf(
															null, osPath, physaddr)) {
												showError = false;
											}
										}
									}
								}

								// As a final consideration, bring up an error
								// saying we couldn't locate the symbol within
								// the active projects.
								if (showError) {
									String title = Messages.MemDetailsComposite_UnableToFindSymbol;
									String body =
											NLS.bind(Messages.MemDetailsComposite_TheSymbolXXXWasNotFoundInYourWorkspace,
													new String[] {
															node.getName().replace("&", "&&") //$NON-NLS-1$//$NON-NLS-2$
													});
									MessageDialog.openInformation(
											Display.getDefault().getActiveShell(),
											title, body);
								}
							}
						}
					}
				}
			}

			/**
			 * Find all declarations/definitions matching the given symbol.
			 * @param symbol symbol to match.
			 * @return true if the symbol was matched within the set of active
			 * 		   C projects.
			 */
			@SuppressWarnings("restriction")
			private boolean findAndShowSymbol(final Symbol symbol) {

				try {
					List<FileLocation> fileLocations = new ArrayList<>();

					// First, check to see if we can find a declaration/
					// definition within the correct (active) C project
					// that corresponds to the current elf file.
					BuildData buildData = getBuildData();
					ICProject[] allProjects = CoreModel.getDefault().getCModel().getCProjects();
					// The search is narrowed first to the project owning the build data's file, so
					// same-named symbols in unrelated projects are not preferred. All projects are
					// searched only when that finds nothing.
					ICProject project = findCProjectForBuildData(buildData, allProjects);
					if (project != null) {
						// We located the correct C project.  Search within
						// it for this symbol.
						fileLocations.addAll(getFileLocations(
								new ICProject[] { project }, symbol));
					}

					// If we weren't able to find a match within the active
					// project, then search for a declaration/definition
					// within any of the available C projects.
					if (fileLocations.isEmpty()) {
						fileLocations.addAll(getFileLocations(
								allProjects, symbol));
					}

					// Could not find an associated file location; the caller
					// falls back to looking the address up in the ELF file.
					if (fileLocations.isEmpty()) {
						return false;
					}

					// Ensure the file locations are sorted, so that the
					// first file location reported is the "best" choice.
					// The sort order favors file locations whose symbols
					// correspond to definitions over other declarations.
					Collections.sort(fileLocations);

					// After sorting, index 0 is a definition whenever any definition was found.
					FileLocation fl = fileLocations.get(0);

					// Go to the "best" symbol's file location.
					UiHelper.openEditor(fl.fileName, fl.offset, fl.length);

					return true;
				} catch (CoreException | InterruptedException e) {
					Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.st.stm32cube.ide.mcu.buildanalyzer.ui", "Unable to open definition for selected symbol", e)); //$NON-NLS-1$ //$NON-NLS-2$
					return false;
				}
			}

			/**
			 * Find all file locations corresponding to a particular symbol,
			 * within the given set of C projects.
			 * @param projects C projects to process.
			 * @param symbol symbol to match against.
			 * @return list of file locations for which the associated symbols
			 * 		   match the requested symbol.
			 * @throws CoreException
			 * @throws InterruptedException
			 */
			@SuppressWarnings({ "restriction" })
			private List<FileLocation> getFileLocations(final ICProject[] projects,
					final Symbol symbol)
							throws CoreException, InterruptedException {
				List<FileLocation> fileLocations = new ArrayList<> ();

				// Get an index object encompassing all ICProjects under consideration
				IIndex index = CCorePlugin.getIndexManager().getIndex(projects);
				// Index queries need the read lock. It is released in the finally block, so an
				// exception during lookup never leaves the index locked.
				index.acquireReadLock();
				try {
					// Let's see if we can find a declaration/definition for this symbol in the project and dependencies
					IIndexBinding[] bindings = index.findBindings(symbol.getBaseSymbol().toCharArray(), false, IndexFilter.ALL, new NullProgressMonitor());
					for (IIndexBinding b : bindings) {
						// check the type of symbol
						IndexTypeInfo typeInfo = IndexTypeInfo.create(index, b);
						// Find the definition of the selected symbol in the file
						IIndexName[] findDefinitions = index.findDefinitions(b);
						for (IIndexName iIndexName : findDefinitions) {
							// get the filename and line (offset)
							IASTFileLocation file = iIndexName.getFileLocation();
							// Can be null
							if (file != null) {
								fileLocations.add(new FileLocation(true, file,
										typeInfo));
							}
						}

						// Find all declarations for the same symbol
						IIndexName[] findDeclarations = index.findDeclarations(b);
						for (IIndexName iIndexName : findDeclarations) {
							// get the filename and line (offset)
							IASTFileLocation file = iIndexName.getFileLocation();
							// Can be null
							if (file != null) {
								fileLocations.add(new FileLocation(false, file,
										typeInfo));
							}
						}
					}

					return fileLocations;

				} finally {
					index.releaseReadLock();
				}

			}

			/**
			 * Find the C project associated with the given build data.
			 * @param buildData build data native to the C project.
			 * @param projects candidate C projects to search.
			 * @return C project whose project matches the project of the
			 * 		   build data's file, or null if no such project exists.
			 */
			private ICProject findCProjectForBuildData(
					final BuildData buildData,
					final ICProject[] projects) {
				if (buildData == null || projects == null) {
					return null;
				}

				// Extract the project associated with the build data.
				IFile elfFile = buildData.getFile();
				if (elfFile == null) {
					return null;
				}
				IProject project = elfFile.getProject();
				if (project == null) {
					return null;
				}

				// Search for this project within the set of C projects.
				for (ICProject cproject : projects) {
					if (project.equals(cproject.getProject())) {
						// We've found the C project corresponding to the
						// build data.
						return cproject;
					}
				}
				return null;
			}

		});

		fTreeView.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				 // Sections add their full size. Objects are counted once per address and skipped
				 // when their parent section is also selected. For example, selecting a 0x400
				 // section plus a 0x10 object inside it gives 0x400.
				 ISelection selection = event.getSelection();
				 if (selection.isEmpty()) {
				     fSizeOfSelectionLabel.setText(EMPTY_STRING);
				 } else {
				     long total = 0l;
				     Set<IAddress> countedAddresses = new HashSet<IAddress>();

				     if (selection instanceof TreeSelection) {
				         TreeSelection treeSel = (TreeSelection) selection;

				         for(Object obj : treeSel.toArray()) {

				                if (obj instanceof ElfSectionNode) {
				                    ElfSectionNode node = (ElfSectionNode)obj;
				                    total += node.getSize();
				                } else if (obj instanceof ElfObjectNode) {
				                    ElfObjectNode node = (ElfObjectNode)obj;
				                    // Objects sharing an address, such as aliases, are counted
				                    // once.
				                    if (!countedAddresses.contains(node.getAddress())) {
				                        countedAddresses.add(node.getAddress());

				                        boolean parentSectionSelected = false;
				                        for (Object subObj : treeSel.toArray()) {
				                        	if (subObj instanceof ElfSectionNode) {
				                        		ElfSectionNode sectionNode = (ElfSectionNode) subObj;
				                        		if (sectionNode.equals(node.getParent())) {
				                        			parentSectionSelected = true;
				                        			break;
				                        		}
				                        	}
				                        }

				                        if (!parentSectionSelected) {
				                            total += node.getSize();
				                        }
				                    }
				                }
				            }
				        }

				        // An empty label is shown both for an empty selection and for a selection
				        // that totals zero.
				        if (total == 0) {
				            fSizeOfSelectionLabel.setText(EMPTY_STRING);
				        } else {
				            fSizeOfSelectionLabel.setText(Messages.MemDetailsComposite_Selection +
				                    fByteFormatter.format(total));
				        }
				        // Packing resizes the label to fit its new text.
				        fSizeOfSelectionLabel.pack();
				    }
				}
		});

		ColumnViewerToolTipSupport.enableFor(fTreeView,ToolTip.NO_RECREATE);

		// A failure to install the copy handler is only logged, so the view is still usable
		// without it.
		try {
					Clipboard clipboard = new Clipboard(display);
					viewSite.getActionBars().setGlobalActionHandler(
							ActionFactory.COPY.getId(),
							new StructuredViewerItemClipboardCopier(fTreeView, clipboard)
							);
			}catch(Exception e) {
					Activator.getDefault().getLog().log(new Status(IStatus.WARNING, "com.st.stm32cube.ide.mcu.buildanalyzer.ui", "Could not add clipboard handler for memory details", e)); //$NON-NLS-1$ //$NON-NLS-2$
			}
	}

	/** Returns the build data last passed to setInput. */
	private BuildData getBuildData() {
		return fBuildData;
	}

	private SelectionAdapter getSelectionAdapter(final TreeColumn column,
			final int index) {
		return new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The direction is read back after setColumn so the header arrow matches the order
				// the comparator applies.
				comparator.setColumn(index);
				int dir = comparator.getDirection();
				fTreeView.getTree().setSortDirection(dir);
				fTreeView.getTree().setSortColumn(column);
				fTreeView.refresh();
			}
		};
	}

	/**
	 * Shows the data model of the given build data, or clears the view.
	 * @param buildData build data to show, may be null
	 */
	public void setInput(BuildData buildData) {
		// Passing the same object again returns early and keeps the filter text. Use refresh() to
		// redraw the same data.
		if(buildData == fBuildData) {
			return;
		}
		fBuildData = buildData;

		final TreeNode dmRoot; //if non-null we got the data to use
		if(buildData != null) {
			dmRoot = buildData.getDataModel();
		}else {
			dmRoot = null;
		}

		// New data clears any previous search. Null input disables the search field and empties
		// the tree.
		if(dmRoot != null) {
			filterTxt.setText(""); //$NON-NLS-1$
			filter.setSearchText(""); //$NON-NLS-1$
			filterTxt.setEnabled(true);
			fTreeView.setInput(dmRoot);
		} else {
			filterTxt.setEnabled(false);
			fTreeView.setInput(null);
			filterTxt.setText(""); //$NON-NLS-1$
			filter.setSearchText(""); //$NON-NLS-1$
		}
	}

	public void refresh() {
		fTreeView.refresh();
	}
}
