package strings;

public class StringConcat {
}
