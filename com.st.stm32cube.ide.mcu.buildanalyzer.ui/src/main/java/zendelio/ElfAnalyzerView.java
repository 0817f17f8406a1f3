/*
 * Shows the memory usage of a project's build output in an Eclipse view with two tabs, one for
 * memory regions and one for memory details. Selections in the project explorer or the C editor,
 * and post-build workspace changes, each lead to a build output file. A background thread then
 * builds a BuildData from an ELF provider and a map provider, and the widget updates are posted to
 * the UI thread. The loaded buildData and the last selection and part are shared between the
 * listener callbacks, and loads are serialized on fInputChangedSyncObj. When the preference value
 * equals "1", refreshing is manual: the toolbar refresh action is enabled and selection events
 * only record the selection. One ByteFormatter is shared by both tabs.
 */
package zendelio;

import com.st.stm32cube.ide.common.ui.oss.resources.SWTResourceManager;
import com.st.stm32cube.ide.common.utils.ThreadHelper;
import com.st.stm32cube.ide.mcu.analytics.core.MCUAnalytics;
import com.st.stm32cube.ide.mcu.buildanalyzer.MemDetailsComposite;
import com.st.stm32cube.ide.mcu.buildanalyzer.MemUsageComposite;

import zendelio.datamodel.BuildData;
import zendelio.datamodel.BuildDataProviderElf;
import zendelio.datamodel.BuildDataProviderMap;

import java.text.DecimalFormat;

import org.eclipse.cdt.core.model.CModelException;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.model.IArchive;
import org.eclipse.cdt.core.model.IArchiveContainer;
import org.eclipse.cdt.core.model.IBinary;
import org.eclipse.cdt.core.model.IBinaryContainer;
import org.eclipse.cdt.core.model.ICElement;
import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.cdt.core.model.ITranslationUnit;
import org.eclipse.cdt.core.model.ITranslationUnitHolder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.preferences.ScopedPreferenceStore;

public class ElfAnalyzerView extends ViewPart implements ISelectionListener, IResourceChangeListener {

	private MemDetailsComposite memDetailsComp;
	private Label pathLabel;
	private Composite baseComposite;

	/**
	 * Turns byte counts into text according to the current ShowState. Both composites get the same
	 * instance, so changing the state and then calling refresh re-renders both tabs the same way.
	 */
	public static class ByteFormatter {
		public enum ShowState {
			HUMAN, BYTES, HEX, DEFAULT;

		}

		public void setShowState(final ShowState state) {
			this.state = state;
		}

		ShowState state = ShowState.DEFAULT;

		private final DecimalFormat numberFormat = new DecimalFormat("##.##"); //$NON-NLS-1$
		private static final String[] UNITS = { "B", "KB", "MB" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		private static final String SPACE = " "; //$NON-NLS-1$

		/**
		 * HUMAN has no case of its own and falls through to the default unit scaling.
		 */
		public String format(final long value) {
			switch (state) {
			case BYTES:
				return Long.toString(value);
			case HEX:
				if (value < 0) {
					// Prints the sign and the magnitude, because %x on a negative long would print
					// its two's-complement bits.
					return String.format("-0x%x", Math.abs(value)); //$NON-NLS-1$
				} else {
					return String.format("0x%x", value); //$NON-NLS-1$
				}

			case DEFAULT:
			default:
				// Values of 1024 or less, and all negative values, stay in plain bytes because the
				// loop below never runs for them.
				String res = Long.toString(value) + SPACE + UNITS[0];
				double val = value;
				// Divides by 1024 while the whole part is above 1024, stopping at MB. For example,
				// 1536 becomes 1.5 and gives "1.5 KB", 1024 stays "1024 B", and 3145728 gives
				// 3072, then 3, and ends as "3 MB".
				for (int i = 1; (i < UNITS.length) && ((long) val > 1024); i++) {
					val /= 1024;
					res = numberFormat.format(val) + SPACE + UNITS[i];
				}
				return res;
			}
		}
	}

	/**
	 * Lock held for the whole of each inputChanged run. doRefresh also takes it around clearView,
	 * so a clear cannot interleave with a load.
	 */
	private Object fInputChangedSyncObj = new Object();

	/**
	 * The most recently created view; selectionChanged refreshes through it rather than through
	 * this.
	 */
	private static ElfAnalyzerView statInstance;
	private BuildData buildData;

	private MemUsageComposite memUsageComp;

	/**
	 * When false, inputChanged returns at once, so the view keeps its current data whatever is
	 * selected or built.
	 */
	private boolean fHandleSelectionChanged = true;

	private final ByteFormatter fByteFormatter = new ByteFormatter();

	private static final String PROJECT_EXPLORER_ID = "org.eclipse.ui.navigator.ProjectExplorer"; //$NON-NLS-1$
	private static final String C_EDITOR_ID = "org.eclipse.cdt.ui.editor.CEditor"; //$NON-NLS-1$

	private static final String OUT_EXTENSION = ".out"; //$NON-NLS-1$

	public ElfAnalyzerView() {

	}

	/**
	 * The latest selection and part are stored on every selection event, even in manual mode, so
	 * that a later reload uses them.
	 */
	private ISelection selection;
	private IWorkbenchPart part;

	/**
	 * Create the composite.
	 *
	 * @param parent
	 * @wbp.parser.entryPoint
	 */

	@Override
	public void createPartControl(final Composite parent) {

		baseComposite = new Composite(parent, SWT.NONE);
		baseComposite.setLayout(new GridLayout(1, false));
		baseComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		pathLabel = new Label(baseComposite, SWT.WRAP);
		pathLabel.setForeground(SWTResourceManager.getColor(SWT.COLOR_LINK_FOREGROUND));
		pathLabel.setFont(SWTResourceManager.getFont(Activator.getDefault().getBundle(), "Segoe UI", 10, SWT.BOLD)); //$NON-NLS-1$
		pathLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		pathLabel.setText(""); //$NON-NLS-1$

		final ColorRegistry reg = JFaceResources.getColorRegistry();
		final Color c1 = reg.get("org.eclipse.ui.workbench.ACTIVE_TAB_BG_START"); //$NON-NLS-1$
		final Color c2 = reg.get("org.eclipse.ui.workbench.ACTIVE_TAB_BG_END"); //$NON-NLS-1$
		final CTabFolder tf = new CTabFolder(baseComposite, SWT.NONE);
		tf.setSelectionBackground(new Color[] { c1, c2 }, new int[] { 100 }, true);
		tf.setSelectionForeground(reg.get("org.eclipse.ui.workbench.ACTIVE_TAB_TEXT_COLOR")); //$NON-NLS-1$
		tf.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		CTabItem tabItem = new CTabItem(tf, SWT.NONE);
		tf.setSelection(tabItem);
		memUsageComp = new MemUsageComposite(tf, SWT.NONE, this, this.fByteFormatter);
		tabItem.setText("Memory Regions"); //$NON-NLS-1$
		tabItem.setControl(memUsageComp);

		this.memDetailsComp = new MemDetailsComposite(tf, SWT.NONE, getSite().getShell().getDisplay(), getViewSite(),
				this.fByteFormatter);
		this.memDetailsComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		tabItem = new CTabItem(tf, SWT.NONE);
		tabItem.setText(Messages.ElfAnalyzerView_MemoryDetails);
		tabItem.setControl(this.memDetailsComp);

		final IgnoreSelectionChangedAction actionIgnore = new IgnoreSelectionChangedAction(
				Messages.ElfAnalyzerView_IGNORE_SELECTION_CHANGED);
		final ImageDescriptor pinImage = ImageDescriptor
				.createFromImage(SWTResourceManager.getOssImage("pin.gif")); //$NON-NLS-1$
		actionIgnore.setImageDescriptor(pinImage);

		final RefreshViewAction actionRefreshView = new RefreshViewAction("Refresh"); //$NON-NLS-1$
		final ImageDescriptor refreshImg = ImageDescriptor
				.createFromImage(SWTResourceManager.getImage(Activator.getDefault().getBundle(), "refresh.gif")); //$NON-NLS-1$
		actionRefreshView.setImageDescriptor(refreshImg);

        // Refresh is manual only when the stored string equals "1". selectionChanged reads the
        // same key and skips automatic refreshing in that case.
        IPreferenceStore iPreferenceStore = new ScopedPreferenceStore(InstanceScope.INSTANCE, "com.st.stm32cube.common.preferences");
        String selectedValue = iPreferenceStore.getString("com.st.stm32cube.common.preferences.refresh_manual"); //$NON-NLS-1$
		actionRefreshView.setEnabled(selectedValue.equals(Integer.toString(1)));
		
		final IActionBars bars = getViewSite().getActionBars();
		final IToolBarManager toolBarManager = bars.getToolBarManager();
		toolBarManager.add(actionIgnore);
		toolBarManager.add(actionRefreshView);

		// Must be set before the initial selectionChanged call below, because that call refreshes
		// through getInstance().
		ElfAnalyzerView.statInstance = this;

		// Loads from the current selection once. With a null part, doRefresh takes the
		// tree-selection branch.
		selectionChanged(null, getSite().getWorkbenchWindow().getSelectionService().getSelection());
		getSite().getWorkbenchWindow().getSelectionService()
				.addPostSelectionListener(PROJECT_EXPLORER_ID, this);
		getSite().getWorkbenchWindow().getSelectionService()
				.addPostSelectionListener(C_EDITOR_ID, this);
		// Reloads after builds so the view follows new build outputs.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(this,
				IResourceChangeEvent.POST_BUILD);
		
        MCUAnalytics.registerEvent(null, "CubeIDE_viewBuildAnalyzer"); //$NON-NLS-1$
	}

	public static ElfAnalyzerView getInstance() {
		return ElfAnalyzerView.statInstance;
	}

	@Override
	public void dispose() {
		// Removes the listeners added in createPartControl, before the site is released by
		// super.dispose().
		getSite().getWorkbenchWindow().getSelectionService().removePostSelectionListener(PROJECT_EXPLORER_ID, this);
		getSite().getWorkbenchWindow().getSelectionService().removePostSelectionListener(C_EDITOR_ID, this);
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);

		SWTResourceManager.dispose(Activator.getDefault().getBundle());
		super.dispose();
	}

	/**
	 * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
	 */
	@Override
	public void setFocus() {

	}

	/**
	 * Refreshes from the stored selection and part regardless of the manual-refresh preference.
	 */
	public void reload() {
		doRefresh(this);
	}

	/**
	 * Runs on a background thread. It returns without work when selection handling is off or the
	 * file matches the loaded data. It computes a new BuildData, or clears the view when the file
	 * is null, missing or fails to compute.
	 */
	protected void inputChanged(final IFile file) {

		synchronized (fInputChangedSyncObj) {
			if (!fHandleSelectionChanged) {

				return;
			}
			if (file != null && file.exists()) {
				if (buildData != null && buildData.isEqual(file)) {
					return;
				}

				try {
					buildData = new BuildData(file);

					buildData.addProvider(new BuildDataProviderElf());
					buildData.addProvider(new BuildDataProviderMap());
					buildData.compute();

					// The lambda captures a local copy, so the posted UI update uses this result
					// even if buildData is reassigned before it runs.
					BuildData threadBuildData = buildData;
					ThreadHelper.runInUiThreadAsync(() -> {

						pathLabel.setText(threadBuildData.getFullBuildId());
						baseComposite.layout();

						memUsageComp.setInput(threadBuildData.getDataModel());

						memDetailsComp.setInput(threadBuildData);
					});
				} catch (Exception e) {
					ThreadHelper.runInUiThreadAsync(() -> {
						clearView();
					});
				}
			} else {
				ThreadHelper.runInUiThreadAsync(() -> {
					clearView();
				});
			}
		}

	}

	/**
	 * Runs synchronously on the UI thread. Each widget is checked for disposal because a clear can
	 * be posted after the view has closed. buildData is reset so the next inputChanged loads
	 * again.
	 */
	protected void clearView() {
		ThreadHelper.runInUiThreadSync(() -> {

			if (!memUsageComp.isDisposed()) {
				memUsageComp.setInput(null);
			}
			if (!memDetailsComp.isDisposed()) {
				memDetailsComp.setInput(null);
			}
			if (!pathLabel.isDisposed()) {
				pathLabel.setText(""); //$NON-NLS-1$
			}

			buildData = null;
		});
	}

	/**
	 * First resolves the default configuration's artifact path from build macros and maps it to a
	 * workspace file. If that fails or the file is absent, it tries the first binary not named
	 * .out, then the first archive. It returns null for a null project or a project without
	 * managed build info.
	 */
	protected IFile getFile(final IProject project) {
		if (project == null) {

			return null;
		}

		final IManagedBuildInfo buildInfo = ManagedBuildManager.getBuildInfo(project);
		if (buildInfo != null) {

			final IConfiguration active = buildInfo.getDefaultConfiguration();
			try {
				// Undefined macros resolve to the empty string, and list values are joined with a
				// space.
				final String realFileName = ManagedBuildManager.getBuildMacroProvider().resolveValue(
						"${PWD}/${BuildArtifactFilePrefix}${BuildArtifactFileName}", "", //$NON-NLS-1$ //$NON-NLS-2$
						" ", IBuildMacroProvider.CONTEXT_CONFIGURATION, active); //$NON-NLS-1$

				final IWorkspace workspace = ResourcesPlugin.getWorkspace();
				final IPath location = Path.fromOSString(realFileName);
				// getFileForLocation gives null for a location outside the workspace, which leads
				// to the fallbacks below.
				final IFile file = workspace.getRoot().getFileForLocation(location);

				if (file != null && file.exists()) {
					return file;
				}
			} catch (BuildMacroException e) {

			}

			final ICProject cProject = CoreModel.getDefault().getCModel().getCProject(project.getName());
			if (cProject != null) {
				try {
					IFile file = getFile(cProject.getBinaryContainer());
					if (file != null && file.exists()) {
						return file;
					}
				} catch (CModelException e) {
				}

				try {
					IFile file = getFile(cProject.getArchiveContainer());
					if (file != null && file.exists()) {
						return file;
					}
				} catch (CModelException e) {
				}
			}
		}

		return null;
	}

	/**
	 * Returns the element's resource only when it is a file, and null for folders, projects or
	 * elements without a resource.
	 */
	protected IFile getFile(final ICElement element) {

		IResource res = element.getResource();
		if (res instanceof IFile) {
			return (IFile) res;
		}
		return null;
	}

	/**
	 * Returns the first binary whose name does not end in .out, or null when there is none or the
	 * container cannot be read.
	 */
	protected IFile getFile(final IBinaryContainer container) {

		try {
			IBinary[] binaries = container.getBinaries();
			if (binaries != null && binaries.length > 0) {
				for (IBinary iBinary : binaries) {
					if (!iBinary.getElementName().endsWith(OUT_EXTENSION)) {
						return getFile(iBinary);
					}
				}
			}
		} catch (CModelException e) {
		}
		return null;
	}

	/**
	 * Only the first archive is considered.
	 */
	private IFile getFile(final IArchiveContainer container) {

		try {
			IArchive[] archives = container.getArchives();
			if (archives != null && archives.length > 0) {
				return getFile(archives[0]);
			}
		} catch (CModelException e) {
		}
		return null;
	}

	/**
	 * Reads the preference on every event. When refreshing is automatic, it refreshes the instance
	 * from getInstance() using the selection and part just stored.
	 */
	@Override
	public void selectionChanged(final IWorkbenchPart part, final ISelection selection) {

		IPreferenceStore iPreferenceStore = new ScopedPreferenceStore(InstanceScope.INSTANCE, "com.st.stm32cube.common.preferences"); 
		String selectedValue = iPreferenceStore.getString("com.st.stm32cube.common.preferences.refresh_manual"); //$NON-NLS-1$
		
	    this.setSelection(selection);
	    this.setPart(part);
		if (!selectedValue.equals(Integer.toString(1))) {
		     ElfAnalyzerView.doRefresh(ElfAnalyzerView.getInstance());
		}
	}

	public ISelection getSelection() {
		return selection;
	}

	public void setSelection(ISelection sharedSelection) {
		this.selection = sharedSelection;
	}

	public IWorkbenchPart getPart() {
		return part;
	}

	public void setPart(IWorkbenchPart sharedPart) {
		this.part = sharedPart;	
	}
	
	public boolean getHandleSelectionChangedEvents() {
		return fHandleSelectionChanged;
	}
	
	public void setHandleSelectionChangedEvents(final boolean handle) {
		fHandleSelectionChanged = handle;
	}

	/**
	 * With data loaded, a build that touches the loaded file reloads it. Without data, the first
	 * project found in the delta is resolved to its build output here, on the notification thread,
	 * and loaded in the background.
	 */
	@Override
	public void resourceChanged(final IResourceChangeEvent event) {
		// Local copy, because clearView may set the field to null on the UI thread at the same
		// time.
		final BuildData buildData = this.buildData;

		if (buildData != null) {

			final IResourceDelta delta = event.getDelta();
			if (delta != null) {
				final IFile elfFile = buildData.getFile();
				final IPath path = elfFile.getFullPath();
				if (path != null && delta.findMember(path) != null) {
					ThreadHelper.runInBackground(() -> inputChanged(elfFile));
				}
			}
		} else {
			final IResourceDelta delta = event.getDelta();
			if (delta != null) {
				final IProject project = findProject(delta);
				if (project != null) {
					final IFile file = getFile(project);
					ThreadHelper.runInBackground(() -> inputChanged(file));
				}
			}
		}
	}

	/**
	 * Depth-first search for the first resource delta that belongs to a project. The workspace
	 * root has no project, so the search goes down into its children. It returns null when no
	 * delta has one.
	 */
	private static IProject findProject(final IResourceDelta delta) {
		if (delta == null) {
			return null;
		}
		final IResource res = delta.getResource();
		if (res != null) {
			final IProject proj = res.getProject();
			if (proj != null) {
				return proj;
			}
		}
		final IResourceDelta[] children = delta.getAffectedChildren();
		if (children != null) {
			for (final IResourceDelta d : children) {
				final IProject proj = findProject(d);
				if (proj != null) {
					return proj;
				}
			}
		}
		return null;
	}

	/**
	 * Re-renders both tabs from their current input, which setShowState needs after changing the
	 * formatter.
	 */
	private void refresh() {
		this.memUsageComp.refresh();
		this.memDetailsComp.refresh();
	}

	public void setShowState(final ByteFormatter.ShowState state) {
		fByteFormatter.setShowState(state);
		refresh();
	}

	public BuildData getBuildData() {
		return buildData;
	}

	/**
	 * From an editor that holds a translation unit, it reloads only when nothing is loaded or the
	 * loaded file belongs to another project. From a tree selection, it maps the first element to
	 * a build output file. Any other selection does nothing.
	 */
	@SuppressWarnings("restriction")
	protected static void doRefresh(final ElfAnalyzerView view) {
		if (view != null) {
			if (view.getPart() instanceof ITranslationUnitHolder) {
				ITranslationUnit translationUnit = ((ITranslationUnitHolder) view.getPart()).getTranslationUnit();
				if (translationUnit != null) {

					IFile editorFile = translationUnit.getFile();
					if (editorFile != null) {
						IProject project = editorFile.getProject();
						// Avoids recomputing the same project's data each time the editor
						// selection moves.
						if (view.getBuildData() == null
								|| (!view.getBuildData().getFile().getProject().equals(project))) {
							final IFile file = view.getFile(project);
							ThreadHelper.runInBackground(() -> {
								view.inputChanged(file);
							});
						}
					}
				}
			} else {
				if (view.getSelection() instanceof ITreeSelection) {
					Object element = ((ITreeSelection) view.getSelection()).getFirstElement();
					IFile file = null;

					// Order matters: IBinary, IBinaryContainer, ICProject, IArchive and
					// IArchiveContainer are all ICElement types, so they must be tested before the
					// general ICElement branch. An IBinary or IArchive goes to the
					// getFile(ICElement) overload.
					if (element instanceof IProject) {
						file = view.getFile((IProject) element);
					} else if (element instanceof IBinary) {
						file = view.getFile((IBinary) element);
					} else if (element instanceof IBinaryContainer) {
						file = view.getFile((IBinaryContainer) element);

					} else if (element instanceof IFolder) {
						file = view.getFile(((IFolder) element).getProject());

					} else if (element instanceof ICProject) {
						file = view.getFile(((ICProject) element).getProject());
					} else if (element instanceof IArchive) {
						file = view.getFile((IArchive) element);
					} else if (element instanceof IArchiveContainer) {
						file = view.getFile((IArchiveContainer) element);

					} else if (element instanceof ICElement) {
						ICProject cProject = ((ICElement) element).getCProject();
						if (cProject != null) {
							file = view.getFile(cProject.getProject());
						}
					}

					else if (element instanceof IFile) {
						String fileExt = ((IFile) element).getFileExtension();
						// A .elf or .map file, in any letter case, is loaded directly and the
						// project lookup is skipped. Any other file resolves to its project's
						// build output.
						if (fileExt != null && (fileExt.equalsIgnoreCase("elf") || fileExt.equalsIgnoreCase("map"))) { //$NON-NLS-1$
							final IFile elfFile = (IFile) element;
							ThreadHelper.runInBackground(() -> {
								view.inputChanged(elfFile);
							});
							return;
						} else {
							file = view.getFile(((IFile) element).getProject());
						}
					}
					if (file != null) {
						IFile threadFile = file;
						ThreadHelper.runInBackground(() -> {
							view.inputChanged(threadFile);
						});
					} else {
						// Takes the same lock as inputChanged, so a clear is not mixed with a load
						// in progress.
						ThreadHelper.runInBackground(() -> {
							synchronized (view.fInputChangedSyncObj) {
								view.clearView();
							}
						});
					}
				}
			}
		}
	}
}
