package com.privavik.eclipse.visualvm.ui;

import com.privavik.eclipse.core.portability.wizard.IListAdapter;
import com.privavik.eclipse.core.portability.wizard.ListDialogField;
import com.privavik.eclipse.visualvm.Messages;
import com.privavik.eclipse.visualvm.VisualVMCore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.JavaElementComparator;
import org.eclipse.jdt.ui.JavaElementLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;

/**
 * The "Profile from" list of the profile tab: each entry is a package, class or method from which
 * profiling starts, stored as one line of the ProfilerCPUSettings_root_classes attribute.
 */
@SuppressWarnings("restriction")
public class RootMethodDialogField extends ListDialogField {

	/**
	 * The project the selection dialog browses; null makes it browse the whole workspace.
	 */
	IJavaProject jProject;

	/**
	 * Button 0 (Add) is left to the adapter, which opens the selection dialog; button 1 removes
	 * the selected entries.
	 */
	public RootMethodDialogField(IListAdapter adapter) {
		super(adapter, new String[] { Messages.RootMethodDialogField_button_add,
				Messages.RootMethodDialogField_button_remove }, new LabelProvider());
		setRemoveButtonIndex(1);
	}

	public void setJProject(IJavaProject jProject) {
		this.jProject = jProject;
	}

	/**
	 * Turns the stored attribute (one root a line) back into method containers; blank lines are
	 * skipped and every line is trimmed. A null attribute gives an empty list.
	 */
	public static List<Object> getElements(String attribute) {
		List<Object> elements = new ArrayList<Object>();
		if (attribute == null) {
			return elements;
		}
		// Accepts \n, \r\n and a lone \r as line ends. For example "p.**\r\nq.C\n" gives the two
		// roots p.** and q.C.
		String[] lines = attribute.split("\\r?\\n|\\r"); //$NON-NLS-1$
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.length() > 0) {
				// Duplicate lines are kept, so the list can hold equal containers.
				elements.add(new MethodContainer(line));
			}
		}
		return elements;
	}

	/**
	 * One root of the profiling: a package with its subpackages (<code>pkg.**</code>), a class
	 * (<code>pkg.Type</code>, nested classes as <code>pkg.Outer$Inner</code>) or a method
	 * (<code>pkg.Type.method</code>, constructors as <code>pkg.Type.&lt;init&gt;</code>).
	 * {@link #toString()} gives the stored line; two containers with the same line are equal.
	 */
	public static class MethodContainer {
		private final String line;

		/**
		 * Wraps a line as stored in the launch configuration.
		 */
		public MethodContainer(String line) {
			// Trimmed so that equality ignores surrounding whitespace. A null line throws
			// NullPointerException.
			this.line = line.trim();
		}

		/**
		 * Builds the line of an IPackageFragment, IType or IMethod; any other element is rejected
		 * with an IllegalArgumentException.
		 */
		public MethodContainer(IJavaElement element) {
			this.line = toLine(element);
		}

		private static String toLine(IJavaElement element) {
			if (element instanceof IPackageFragment) {
				// A package p.q gives p.q.**. The default package would give .**, which isRoot
				// keeps out.
				return element.getElementName() + ".**"; //$NON-NLS-1$
			} else if (element instanceof IType) {
				// '$' joins nested type names, so Inner declared in p.Outer becomes p.Outer$Inner.
				return ((IType) element).getFullyQualifiedName('$');
			} else if (element instanceof IMethod) {
				IMethod method = (IMethod) element;
				String name = method.getElementName();
				// If the constructor check fails, the error is logged and the method's own name is
				// used.
				try {
					if (method.isConstructor()) {
						name = "<init>"; //$NON-NLS-1$
					}
				} catch (JavaModelException e) {
					VisualVMCore.getDefault().log(e);
				}
				// Parameter types are not part of the line, so all overloads of a method share one
				// line.
				return method.getDeclaringType().getFullyQualifiedName('$')
						+ "." + name; //$NON-NLS-1$
			}
			// Reached for every other element and for null, because instanceof is false for null.
			throw new IllegalArgumentException("Not a package, type or method: " //$NON-NLS-1$
					+ element);
		}

		@Override
		public boolean equals(Object obj) {
			// Only the line is compared, so a container read from the configuration equals one
			// built from the Java element for the same root.
			return obj instanceof MethodContainer
					&& line.equals(((MethodContainer) obj).line);
		}

		@Override
		public int hashCode() {
			return line.hashCode();
		}

		@Override
		public String toString() {
			return line;
		}
	}

	/**
	 * The tree of the selection dialog: Java projects, their source folders, their packages that
	 * hold compilation units, the types of those units (with nested types) and the methods of the
	 * types. The input is the Java model or one Java project; with a project the source folders
	 * are the top level.
	 */
	public static class PkgClassMethodContentProvider implements ITreeContentProvider {
		/**
		 * Shared empty result for leaves, for unhandled elements and after a Java model error.
		 */
		private static final Object[] NO_CHILDREN = new Object[0];

		public Object[] getElements(Object inputElement) {
			// The top level is the children of the input: open projects for the Java model, source
			// folders for one project.
			return getChildren(inputElement);
		}

		public Object[] getChildren(Object parentElement) {
			try {
				if (parentElement instanceof IJavaModel) {
					IJavaProject[] projects = ((IJavaModel) parentElement)
							.getJavaProjects();
					List<Object> children = new ArrayList<Object>();
					for (int i = 0; i < projects.length; i++) {
						// Closed projects are left out.
						if (projects[i].getProject().isOpen()) {
							children.add(projects[i]);
						}
					}
					return children.toArray();
				} else if (parentElement instanceof IJavaProject) {
					IPackageFragmentRoot[] roots = ((IJavaProject) parentElement)
							.getPackageFragmentRoots();
					List<Object> children = new ArrayList<Object>();
					for (int i = 0; i < roots.length; i++) {
						// Only source folders are listed; any other kind of root is skipped.
						if (roots[i].getKind() == IPackageFragmentRoot.K_SOURCE) {
							children.add(roots[i]);
						}
					}
					return children.toArray();
				} else if (parentElement instanceof IPackageFragmentRoot) {
					IJavaElement[] fragments = ((IPackageFragmentRoot) parentElement)
							.getChildren();
					List<Object> children = new ArrayList<Object>();
					for (int i = 0; i < fragments.length; i++) {
						// Packages without compilation units hold nothing to select
						if (fragments[i] instanceof IPackageFragment
								&& ((IPackageFragment) fragments[i])
										.getCompilationUnits().length > 0) {
							children.add(fragments[i]);
						}
					}
					return children.toArray();
				} else if (parentElement instanceof IPackageFragment) {
					ICompilationUnit[] units = ((IPackageFragment) parentElement)
							.getCompilationUnits();
					List<Object> children = new ArrayList<Object>();
					for (int i = 0; i < units.length; i++) {
						// Only the top-level types of each unit; nested types appear below their
						// declaring type.
						IType[] types = units[i].getTypes();
						for (int j = 0; j < types.length; j++) {
							children.add(types[j]);
						}
					}
					return children.toArray();
				} else if (parentElement instanceof IType) {
					// Member types and methods, in source order
					IJavaElement[] members = ((IType) parentElement).getChildren();
					List<Object> children = new ArrayList<Object>();
					for (int i = 0; i < members.length; i++) {
						if (members[i] instanceof IType
								|| members[i] instanceof IMethod) {
							children.add(members[i]);
						}
					}
					return children.toArray();
				}
			} catch (JavaModelException e) {
				// On a Java model error the element shows no children.
				VisualVMCore.getDefault().log(e);
			}
			return NO_CHILDREN;
		}

		public Object getParent(Object element) {
			if (element instanceof IMethod) {
				return ((IMethod) element).getDeclaringType();
			} else if (element instanceof IType) {
				IType type = (IType) element;
				// A top-level type hangs below its package, skipping the compilation unit
				IType declaringType = type.getDeclaringType();
				return declaringType != null ? declaringType : type
						.getPackageFragment();
			} else if (element instanceof IJavaElement) {
				// Used for projects, source folders and packages.
				return ((IJavaElement) element).getParent();
			}
			return null;
		}

		public boolean hasChildren(Object element) {
			if (element instanceof IMethod) {
				return false;
			}
			// A package answers from its unit count alone, without building the list of its types.
			if (element instanceof IPackageFragment) {
				try {
					return ((IPackageFragment) element).getCompilationUnits().length > 0;
				} catch (JavaModelException e) {
					VisualVMCore.getDefault().log(e);
					return false;
				}
			}
			// Other elements build their full child list. A type with only fields therefore has no
			// children, because fields are filtered out.
			return getChildren(element).length > 0;
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}
	}

	/**
	 * Lets the user pick one package, class or method of the content provider's tree.
	 */
	public static class RootSelectionDialog extends ElementTreeSelectionDialog {

		public RootSelectionDialog(Shell parent, PkgClassMethodContentProvider cp) {
			super(parent, new JavaElementLabelProvider(), cp);
			setTitle(Messages.RootMethodDialogField_dialog_title);
			setMessage(Messages.RootMethodDialogField_dialog_message);
			// One root per dialog, matching the single container getMethodContainer returns.
			setAllowMultiple(false);
			setComparator(new JavaElementComparator());
			setValidator(new ISelectionStatusValidator() {
				public IStatus validate(Object[] selection) {
					// The status severity decides whether OK is enabled; the empty message leaves
					// the status line blank.
					if (selection != null && selection.length == 1
							&& isRoot(selection[0])) {
						return new Status(IStatus.OK, VisualVMCore.PLUGIN_ID, ""); //$NON-NLS-1$
					}
					return new Status(IStatus.ERROR, VisualVMCore.PLUGIN_ID, ""); //$NON-NLS-1$
				}
			});
		}

		/**
		 * Packages other than the default package, types and methods can be profiling roots.
		 */
		static boolean isRoot(Object element) {
			if (element instanceof IPackageFragment) {
				// The default package is refused because its line would be .** alone.
				return !((IPackageFragment) element).isDefaultPackage();
			}
			return element instanceof IType || element instanceof IMethod;
		}

		/**
		 * Returns the container of the chosen element, or null when nothing usable was chosen.
		 */
		public MethodContainer getMethodContainer() {
			Object element = getFirstResult();
			// isRoot is false for null, so with no result this returns null.
			if (isRoot(element)) {
				return new MethodContainer((IJavaElement) element);
			}
			return null;
		}
	}

	/**
	 * Shows only instances of the accepted types; with a set of plug-in models, a Java project is
	 * shown only when it is the project of one of those models.
	 */
	public static class PluginProjectFilter extends ViewerFilter {
		private Class<?>[] acceptedTypes;
		private Set<?> pluginModels;

		public PluginProjectFilter(Class<?>[] acceptedTypes, Set<?> pluginModels) {
			this.acceptedTypes = acceptedTypes;
			this.pluginModels = pluginModels;
		}

		@Override
		public boolean select(Viewer viewer, Object parentElement, Object element) {
			boolean accepted = false;
			// An element must be an instance of at least one accepted type, so an empty array
			// hides everything.
			for (int i = 0; i < acceptedTypes.length; i++) {
				if (acceptedTypes[i].isInstance(element)) {
					accepted = true;
					break;
				}
			}
			if (!accepted) {
				return false;
			}
			// Without a model set, every accepted project is shown.
			if (pluginModels != null && element instanceof IJavaProject) {
				return isPluginProject(((IJavaProject) element).getProject());
			}
			return true;
		}

		private boolean isPluginProject(IProject project) {
			for (Iterator<?> iterator = pluginModels.iterator(); iterator.hasNext();) {
				Object model = iterator.next();
				// Entries that are not plug-in models are ignored.
				if (!(model instanceof IPluginModelBase)) {
					continue;
				}
				IResource resource = ((IPluginModelBase) model).getUnderlyingResource();
				// A model without an underlying resource never matches a project.
				if (resource != null && project.equals(resource.getProject())) {
					return true;
				}
			}
			return false;
		}
	}
}
