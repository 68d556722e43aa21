/*
 * Counts how many classes, taken in order from the start of the parser's class list, fit in a dex
 * file whose budget is a limit on distinct method indices. collectIndices adds each class's
 * referenced method indices to one shared set: the method named by its EnclosingMethod annotation,
 * its own methods, and the targets of its invoke instructions. trimMainDex first fills the set
 * with the classes that must be kept, then walks the class list adding the others until the set
 * grows past the limit. A negative limit only collects the kept classes and returns 0.
 */
package unnamed;

import com.android.dex.Annotation;
import com.android.dex.EncodedValueReader;
import com.android.dx.io.Opcodes;
import com.android.dx.io.instructions.DecodedInstruction;

import java.util.HashSet;
import java.util.Set;

public class MainDexTrimmer
{
	private DexParser dexFile;

	private Set<Integer> visitedIndices;

	private int annotationTypeIndex;

	public MainDexTrimmer(DexParser dexFile)
	{
		this.dexFile = dexFile;
		// Looked up once per dex; indexOf gives -1 when the dex has no such type name.
		annotationTypeIndex = dexFile.dex.typeNames().indexOf("Ldalvik/annotation/EnclosingMethod;");
	}

	public int trimMainDex(Set<DexClass> keepClasses, int limit)
																 throws PreprocessException
	{
		boolean initialPhase = limit < 0;

		// If the limit is at least the dex's total method id count, every class fits, so the whole
		// list size is returned without any analysis.
		if (!initialPhase && limit >= dexFile.dex.getTableOfContents().methodIds.size)
		{
			return dexFile.classList.size();
		}

		// A fresh set on each call; because it is a set, a method referenced by several classes
		// counts once.
		visitedIndices = new HashSet<Integer>();

		if (keepClasses != null)
		{
			for (DexClass keepClass : keepClasses)
			{
				collectIndices(keepClass);
				// Checked after each kept class, so kept classes that alone exceed the limit abort
				// the call with MergeSkippedException.
				if (!initialPhase && visitedIndices.size() > limit)
				{
					throw new MergeSkippedException("can't shrink primary dex file");
				}
			}
		}

		if (initialPhase)
		{
			return 0;
		}
		else
		{
			// result counts classes consumed, kept ones included; since this is a do-while, the
			// list must hold at least one class or get(0) throws.
			int result = 0;
			boolean passMaximum = false;
			do
			{
				DexClass candidateClass = dexFile.classList.get(result++);

				if (keepClasses == null || !keepClasses.contains(candidateClass))
				{
					collectIndices(candidateClass);
					if (visitedIndices.size() > limit)
					{
						passMaximum = true;
					}
				}

			} while (result < dexFile.classList.size() && !passMaximum);

			// The class that pushed the set past the limit is left out; e.g. limit 100, classes 0
			// to 2 bring the set to 90 and class 3 brings it to 105, so result is 4 and 3 is
			// returned.
			return passMaximum ? result - 1 : result;
		}
	}

	// do a bit of analysis to collect the indices that are referenced
	// by a class.
	private void collectIndices(DexClass dexClass)
													throws PreprocessException
	{

		if (dexClass.getAnnotations() != null)
		{
			for (Annotation annotation : dexClass.getAnnotations())
			{
				if (annotation.getTypeIndex() == annotationTypeIndex)
				{
					EncodedValueReader reader = annotation.getReader();
					// readAnnotation returns the element count; EnclosingMethod must carry exactly
					// one, whose name is skipped before reading the method index.
					if (reader.readAnnotation() != 1)
					{
						throw new PreprocessException("invalid number of annotation entries");
					}
					reader.readAnnotationName();
					visitedIndices.add(reader.readMethod());
					// Only the first matching annotation is read.
					break;
				}
			}
		}

		for (MethodInfo methodInfo : dexClass.getMethods())
		{
			// decode must run before getIndex and getInstructions are used on this method.
			methodInfo.decode(dexFile.dex);
			visitedIndices.add(methodInfo.getIndex());
			DecodedInstruction[] instructions = methodInfo.getInstructions();
			if (instructions == null) continue;
			for (int j = 0; j < instructions.length; j++)
			{
				if (instructions[j] == null) continue;
				switch (instructions[j].getOpcode())
				{
				// invoke-virtual, invoke-super, invoke-direct, invoke-static, invoke-interface
				case Opcodes.INVOKE_VIRTUAL:
				case Opcodes.INVOKE_SUPER:
				case Opcodes.INVOKE_DIRECT:
				case Opcodes.INVOKE_STATIC:
				case Opcodes.INVOKE_INTERFACE:
				// the /range variants of the same invokes
				case Opcodes.INVOKE_VIRTUAL_RANGE:
				case Opcodes.INVOKE_SUPER_RANGE:
				case Opcodes.INVOKE_DIRECT_RANGE:
				case Opcodes.INVOKE_STATIC_RANGE:
				case Opcodes.INVOKE_INTERFACE_RANGE:
					// For every invoke form the instruction index is a method id, so the call
					// target counts against the limit.
					visitedIndices.add(instructions[j].getIndex());
					break;

				default:
					break;
				}
			}
		}
	}

}
